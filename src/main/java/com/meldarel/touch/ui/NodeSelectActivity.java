/*
 * Shows a list of proxy nodes and records the one the user picks. onCreate wires the buttons,
 * fills the access-level labels and calls loadNodes, which fetches on a background thread unless a
 * non-empty list was fetched within 90 seconds. The worker then posts msgNodesLoaded or
 * msgLoadFailed to a main-looper handler, which builds the RecyclerView or shows a refresh panel.
 * The node list is static, so it outlives a single opening of this screen and feeds the cache
 * check. Leaving through Back or the back icon goes through confirmSelection, which stores the
 * adapter's selected node.
 */
package com.meldarel.touch.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.item.NodeAdapter;
import app.item.UpdateDialogs;
import app.monitor.AppConfig;
import app.monitor.FeedbackService;
import app.monitor.NodeManager;
import app.net.util.AppUtils;
import app.net.util.UserManager;

import com.meldarel.touch.base.Constants;
import com.meldarel.touch.pojo.NodeVO;
import com.meldarel.yoyovpn.R;

import java.util.ArrayList;
import java.util.List;

public class NodeSelectActivity extends AppCompatActivity {
    public RecyclerView recyclerView;
    /**
     * Shared by all instances; replaced with AppConfig.baseConfig.getNodeInfo() after each
     * successful fetch and handed to each new adapter.
     */
    public static List<NodeVO> nodeList;
    public NodeAdapter adapter = null;
    public ProgressBar progressBar;
    public NodeVO selectedNode = null;
    /**
     * Result code of FeedbackService.loadNodes; any non-zero value is treated as a failed load.
     */
    public int loadResult;
    public final int msgNodesLoaded = 101;

    public final int msgLoadFailed = 102;

    /**
     * Set to this in onCreate before loading starts, because the loader thread and the handler use
     * it as their context.
     */
    public NodeSelectActivity activity;

    /**
     * With an adapter, a chosen node becomes UserManager.pendingNode and is saved through
     * NodeManager, and pinging is switched off whether or not a node was chosen. Without an
     * adapter, for example after a failed first load, the screen just closes.
     */
    public final void confirmSelection() {
        if (adapter != null) {
            selectedNode = adapter.getSelectedNode();
            if (selectedNode != null) {
                UserManager.pendingNode = selectedNode;
                NodeManager.saveSelectedNode(activity, selectedNode);
            }
            this.adapter.setPingEnabled(false);
        }
        this.finish();
    }

    public final void hideRefresh() {
        findViewById(R.id.fl_proxynode_refresh).setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A long press of Back ends the whole process; a short press reaches onBackPressed and so
        // confirmSelection.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.isLongPress()) {
            System.exit(0);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Fills four labels, one per node-type group from Constants, by looking up each type code in
     * getProxyNodeNames and separating names with spaces. Each string starts and ends with a
     * space: two codes named X and Y give " X Y ".
     */
    public final void bindAccessLabels() {
        TextView tvAccessOrdinary = findViewById(R.id.tv_proxynode_access_ordinary);
        TextView tvAccessMenber = findViewById(R.id.tv_proxynode_access_menber);
        TextView tvAccessTrial = findViewById(R.id.tv_proxynode_access_trial);
        TextView tvAccessPrimium = findViewById(R.id.tv_proxynode_access_primium);
        StringBuilder ordinary = new StringBuilder(" ");
        for (String code : Constants.getShareNodeTypes()) {
            ordinary.append(Constants.getProxyNodeNames().get(code));
            ordinary.append(" ");
        }
        StringBuilder member = new StringBuilder(" ");
        for (String code : Constants.getSharePrivateNodeTypes()) {
            member.append(Constants.getProxyNodeNames().get(code));
            member.append(" ");
        }
        StringBuilder trial = new StringBuilder(" ");
        for (String code : Constants.getVipNodeTypes()) {
            trial.append(Constants.getProxyNodeNames().get(code));
            trial.append(" ");
        }
        StringBuilder premium = new StringBuilder(" ");
        for (String code : Constants.getVipPlusNodeTypes()) {
            premium.append(Constants.getProxyNodeNames().get(code));
            premium.append(" ");
        }
        tvAccessOrdinary.setText(ordinary.toString());
        tvAccessMenber.setText(member.toString());
        tvAccessTrial.setText(trial.toString());
        tvAccessPrimium.setText(premium.toString());
    }

    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgNodesLoaded:
                    setupRecycler();
                    progressBar = UpdateDialogs.hideProgress(NodeSelectActivity.this, progressBar);
                    break;
                case msgLoadFailed:
                    UpdateDialogs.showToast(activity, activity.getString(R.string.tips_requestdata_failed));
                    progressBar = UpdateDialogs.hideProgress(NodeSelectActivity.this, progressBar);
                    showRefresh();
                    break;
            }
        }
    };

    public final BroadcastReceiver nodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.code1010.equals(action)) {

            }
        }
    };

    /**
     * Registered on the application context through AppUtils.registerReceiver, so onDestroy
     * unregisters it from that same context.
     */
    public final void registerNodeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.code1010);
        AppUtils.registerReceiver(getApplicationContext(), nodeReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // registerNodeReceiver runs in every onCreate, so each created instance pairs one
        // registration with this call.
        getApplicationContext().unregisterReceiver(nodeReceiver);
        super.onDestroy();
    }

    /**
     * Creates the static list only on first use; an empty list makes loadNodes fetch from the
     * network.
     */
    public final void initNodeList() {
        if (nodeList == null)
            nodeList = new ArrayList<>();
        loadNodes();
    }

    /**
     * Runs on each successful load and replaces any existing adapter, switching pinging off on the
     * old one first. The new adapter receives the current static nodeList.
     */
    public final void setupRecycler() {
        recyclerView = findViewById(R.id.recyclerview_server);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        if (adapter != null) {
            adapter.setPingEnabled(false);
        }
        adapter = new NodeAdapter(this, nodeList, recyclerView.getLayoutManager());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    public final void showRefresh() {
        findViewById(R.id.fl_proxynode_refresh).setVisibility(View.VISIBLE);
    }

    /**
     * The refresh panel is hidden and progress shown on the main thread before the worker starts.
     * A cache hit does not update lastFetchTime, and a failed fetch leaves both lastFetchTime and
     * nodeList unchanged.
     */
    public final void loadNodes() {
        hideRefresh();
        progressBar = UpdateDialogs.showProgress(this, progressBar);
        new Thread(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // A non-empty node list fetched within the last 90 seconds is reused.
                if (nodeList == null || nodeList.isEmpty()) {
                    loadResult = new FeedbackService().loadNodes(activity);
                    if (loadResult != 0) {
                        handler.sendEmptyMessage(msgLoadFailed);
                        return;
                    }
                } else if (now < UserManager.lastFetchTime + 90 * 1000) {
                    handler.sendEmptyMessage(msgNodesLoaded);
                    return;
                } else {
                    loadResult = new FeedbackService().loadNodes(activity);
                    if (loadResult != 0) {
                        handler.sendEmptyMessage(msgLoadFailed);
                        return;
                    }
                }
                // Reached only after a successful fetch, so the time and the list are updated
                // together.
                UserManager.lastFetchTime = now;
                nodeList = AppConfig.baseConfig.getNodeInfo();
                handler.sendEmptyMessage(msgNodesLoaded);
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Back saves the selection just as the back icon does.
        confirmSelection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nodelist);
        // Must come before initNodeList, whose loader thread passes this field to FeedbackService.
        this.activity = this;
        setupViews();
        initNodeList();
        registerNodeReceiver();
    }

    /**
     * The refresh icon and the refresh panel both reload; the panel starts hidden and appears only
     * after a failed load.
     */
    public final void setupViews() {
        findViewById(R.id.iv_proxylistpage_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });
        findViewById(R.id.iv_proxylistpage_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNodes();
            }
        });
        findViewById(R.id.fl_proxynode_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNodes();
            }
        });
        bindAccessLabels();
        hideRefresh();
    }
}
