/*
 * Shows the convenience-services tab as a grid whose items open their contentUrl in WebActivity.
 * The list is fetched once with a progress dialog when the view is created, and again on each
 * pull-to-refresh. The callback of RequestManager.requestConvenience fills the shared dataSource
 * list and posts a MessageEntity through EventBus. onMessageEvent then runs on the main thread: it
 * closes the dialog, ends a running refresh, and either redraws the grid or shows a toast.
 * isRefreshing is set by the pull handler and cleared by onMessageEvent, and it decides whether
 * the old items are dropped first.
 */
package cn.pelvetix.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvetix.R;
import cn.pelvetix.WebActivity;
import cn.pelvetix.delegate.ResponseDelegate;
import cn.pelvetix.models.ConvenienceEntity;
import cn.pelvetix.network.RequestManager;
import cn.pelvetix.utils.LogUtil;
import cn.pelvetix.views.adapters.ConvenienceAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConvenienceFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final int SUCCESS_WHAT = 1;

    private static final int ERROR_WHAT = 2;
    /**
     * The same list instance the adapter displays; the request callback appends to it and
     * notifyDataSetChanged in onMessageEvent makes the grid show the change.
     */
    private List<ConvenienceEntity> dataSource;
    private ConvenienceAdapter adapter;
    private ProgressDialog dialog;
    /**
     * True from a pull gesture until its result arrives; it blocks repeated pull requests and
     * tells the callback to clear old items.
     */
    private boolean isRefreshing = false;
    private GridView contentView;
    private PtrClassicFrameLayout ptrClassicFrameLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new list on each view creation, paired with a new adapter below, so a recreated view
        // starts empty.
        dataSource = new ArrayList<>();
        View view = inflater.inflate(R.layout.fragment_convenience, container, false);
        view.findViewById(R.id.backButton).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.titleTextView)).setText("便民");
        contentView = (GridView) view.findViewById(R.id.gridView);
        adapter = new ConvenienceAdapter(getActivity(), dataSource);
        contentView.setAdapter(adapter);
        contentView.setOnItemClickListener(this);
        //设置下拉刷新
        ptrClassicFrameLayout = (PtrClassicFrameLayout) view.findViewById(R.id.ptrFrameLayout);
        ptrClassicFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View content, View header) {
                // Pull-to-refresh is allowed whatever the grid's scroll position.
                return true;
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                // A second pull before the first result arrives starts no new request.
                if (!isRefreshing) {
                    isRefreshing = true;
                    requestConvenience();
                }
            }
        });
        // The first load uses the dialog and not the refresh header, so isRefreshing stays false
        // and new items are appended to the empty list.
        showDialog("正在获取数据...");
        requestConvenience();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered for the whole fragment lifetime, pairing with unregister in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtil.print("onActivityCreated");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEntity entity) {
        closeDialog();
        switch (entity.what) {
            case SUCCESS_WHAT:
                // refreshComplete is only needed for pull-triggered loads; the first load just
                // needs the dialog closed.
                if (isRefreshing) {
                    ptrClassicFrameLayout.refreshComplete();
                    isRefreshing = false;
                }
                adapter.notifyDataSetChanged();
                break;
            case ERROR_WHAT:
                if (isRefreshing) {
                    ptrClassicFrameLayout.refreshComplete();
                    isRefreshing = false;
                }
                // ERROR_WHAT carries a String: the server error code, a fixed message, or the
                // delegate's error text.
                String msg = (String) entity.obj;
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity().getApplicationContext(), WebActivity.class);
        intent.putExtra("titleText", dataSource.get(position).getName());
        intent.putExtra("url", dataSource.get(position).getContentUrl());
        startActivity(intent);
    }

    private void requestConvenience() {
        RequestManager.requestConvenience(new ResponseDelegate() {
            @Override
            public void OnSuccess(String data) {
                if (!TextUtils.isEmpty(data)) {
                    JSONObject dataObject = JSONObject.parseObject(data);
                    JSONObject entityJson = dataObject.getJSONObject("getConvenienceListActionResponse");
                    if (entityJson != null) {
                        JSONArray conArray = entityJson.getJSONArray("convenienceServices");
                        // An empty array adds nothing and, even during a refresh, keeps the old
                        // items, but SUCCESS_WHAT is still posted so the refresh header closes.
                        if (conArray.size() > 0) {
                            if (isRefreshing) {
                                // Clearing happens only on refresh: e.g. 6 items shown and a
                                // refresh returning 6 leaves 6, not 12, while the first load
                                // appends to the empty list.
                                dataSource.clear();
                            }
                            for (int i = 0; i < conArray.size(); i++) {
                                JSONObject jsonEntity = conArray.getJSONObject(i);
                                ConvenienceEntity entity = new ConvenienceEntity();
                                entity.setContentUrl(jsonEntity.getString("contentUrl"));
                                entity.setIconUrl(jsonEntity.getString("iconUrl"));
                                entity.setName(jsonEntity.getString("name"));
                                dataSource.add(entity);
                            }
                        }
                        // No payload is needed: the items are already in dataSource, and the event
                        // only triggers the redraw on the main thread.
                        EventBus.getDefault().post(new MessageEntity(SUCCESS_WHAT, null));
                    } else {
                        // Without getConvenienceListActionResponse the body is read as an
                        // errorResponse, and its code becomes the toast text.
                        String code = dataObject.getJSONObject("errorResponse").getString("code");
                        EventBus.getDefault().post(new MessageEntity(ERROR_WHAT, code));
                    }
                } else {
                    // Reached for a null or empty body.
                    EventBus.getDefault().post(new MessageEntity(ERROR_WHAT, "获取失败,请刷新重试"));
                }
            }

            @Override
            public void OnError(String error) {
                EventBus.getDefault().post(new MessageEntity(ERROR_WHAT, error));
            }
        });
    }

    private void showDialog(String message) {
        // Created on first use and reused afterwards.
        if (dialog == null) {
            dialog = new ProgressDialog(getActivity());
        }
        dialog.setMessage(message);
        dialog.show();
    }

    private void closeDialog() {
        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Private event type; EventBus routes by class, so only this fragment's onMessageEvent gets
     * these.
     */
    private class MessageEntity {
        public int what;
        public Object obj;

        MessageEntity(int w, Object o) {
            what = w;
            obj = o;
        }
    }
}
