/*
 * Lists proxy nodes with flag, country name, type, connection count and latency, tracks which node
 * is selected and stores that choice through NodeManager. The constructor restores the saved
 * selection, loads drawables and strings, then schedules polling: after one second a main-thread
 * message starts one ping thread per node plus a ticker thread that asks the handler every two
 * seconds to redraw latency on visible rows. The ping threads write latency into the shared nodes
 * list, and the static pingEnabled flag stops all of them when cleared. Selection uses two
 * indexes: pendingPosition is the node chosen last and selectedPosition the one chosen before it,
 * and applySelection moves the selected flag between them.
 */
package app.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.monitor.NodeManager;
import app.net.util.AppUtils;
import app.net.util.PingUtil;

import com.meldarel.touch.base.Constants;
import com.meldarel.touch.pojo.NodeVO;
import com.meldarel.yoyovpn.R;

import java.util.ArrayList;
import java.util.List;

public class NodeAdapter extends RecyclerView.Adapter<NodeAdapter.NodeViewHolder>
{
    public class NodeViewHolder extends RecyclerView.ViewHolder
    {
        public NodeViewHolder(@NonNull View itemView)
        {
            super(itemView);
        }
    }

    public Context context;
    public List<NodeVO> nodes;

    /**
     * Volatile because worker threads read it while main-thread code writes it; static, so every
     * NodeAdapter instance and all their threads share one flag.
     */
    public static volatile boolean pingEnabled;
    /**
     * Adapter position of the node most recently chosen; updateLatencyViews highlights this row.
     */
    public int pendingPosition;
    /**
     * Position whose node held the selected flag before the latest tap; taps on this row are
     * ignored.
     */
    public int selectedPosition;

    public Drawable normalBackground;
    public Drawable selectedBackground;
    public String offlineText;
    public String unknownText;
    public final int MSG_UPDATE_LAG = 101;
    public final int MSG_START_POLLING = 102;

    public NodeVO selectedNode = null;
    public RecyclerView.LayoutManager layoutManager = null;
    /**
     * Time of the last accepted tap, for the 200 ms tap filter.
     */
    public long lastClickTime = 0;

    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(@NonNull Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case MSG_UPDATE_LAG:
                    updateLatencyViews();
                    break;
                case MSG_START_POLLING:
                    startPolling();
                    break;
                default:
                    AppUtils.logDebug("unknown msg!");
                    break;
            }
        }
    };

    /**
     * nodes must be non-null here, since restoreSelection calls isEmpty on it before anything
     * else.
     */
    public NodeAdapter(Context context, List<NodeVO> list, RecyclerView.LayoutManager layoutManager)
    {
        this.context = context;
        this.nodes = list;
        this.layoutManager = layoutManager;
        restoreSelection();
        loadResources();
        schedulePolling();
    }

    /**
     * Reached through MSG_START_POLLING on the main thread. pingEnabled is set before any thread
     * starts, so none of them exits at its first check.
     */
    public final void startPolling()
    {
        AppUtils.logDebug(":" + nodes.size());

        if (0 == layoutManager.getChildCount())
            return;

        View itemView = layoutManager.getChildAt(0);
        if (null == itemView)
            return;

        layoutManager.getPosition(itemView);
        pingEnabled = true;
        // One thread per node, each bound to its index; e.g. 20 nodes start 20 ping threads plus
        // one ticker.
        for (int i = 0, count = nodes.size(); i < count; i++)
        {
            final int idx = i;
            NodeVO nodeVO = nodes.get(idx);
            pingNode(nodeVO, idx);
        }

        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                // 首次等待1秒，之后每2秒刷新一次延迟显示
                long sleep_millis = 1000;
                while (true)
                {
                    SystemClock.sleep(sleep_millis);
                    sleep_millis = 2000;
                    // Checked after each sleep, so clearing pingEnabled stops the ticker within
                    // about two seconds.
                    if (!pingEnabled)
                        break;

                    handler.sendEmptyMessage(MSG_UPDATE_LAG);
                }
            }
        });
        thread.start();
    }

    /**
     * Loops until pingEnabled is false: measures the node's latency, writes it into nodes at idx,
     * then sleeps two seconds. The write happens on this background thread.
     */
    public final void pingNode(final NodeVO nodeVO, final int idx)
    {
        AppUtils.logDebug(",new thread:" + nodeVO.getAddr());

        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                while (true)
                {
                    if (!pingEnabled)
                        break;

                    // The 800 passed here is also the cut-off above which updateLatencyViews shows
                    // a reading as offline.
                    int pingMS = PingUtil.measureLatencyIfNumeric(nodeVO.getAddr(), nodeVO.getPort(), 800);

                    NodeVO node = nodes.get(idx);
                    node.setNetlag(pingMS);
                    nodes.set(idx, node);

                    SystemClock.sleep(2000);
                }
            }
        });
        thread.start();
    }

    /**
     * Maps the area code case-insensitively to a flag drawable, e.g. "us" becomes "US" and gets
     * the United States flag; any unlisted code keeps the default flag. The area must be non-null,
     * since toUpperCase is called on it.
     */
    public final int getFlagResId(NodeVO node)
    {
        int iconId = R.mipmap.ic_flag_default;
        switch (node.getArea().toUpperCase())
        {
            case "CN" -> iconId = R.mipmap.ic_flag_china;
            case "US", "USA" -> iconId = R.mipmap.ic_flag_united_states;
            case "JP", "JAPAN" -> iconId = R.mipmap.ic_flag_japan;
            case "UK" -> iconId = R.mipmap.ic_flag_united_kingdom;
            case "BG", "DE" -> iconId = R.mipmap.ic_flag_germany;
            case "RU" -> iconId = R.mipmap.ic_flag_russia;
            case "TW" -> iconId = R.mipmap.ic_flag_taiwan_republicofchina;
            case "HK" -> iconId = R.mipmap.ic_flag_hongkong;
            case "SG", "SGP" -> iconId = R.mipmap.ic_flag_singapore;
            case "KR" -> iconId = R.mipmap.ic_flag_south_korea;
            case "AU" -> iconId = R.mipmap.ic_flag_australia;
            case "BR", "BRAZIL" -> iconId = R.mipmap.ic_flag_brazil;
            case "SA", "SOUTH_AFRICA" -> iconId = R.mipmap.ic_flag_south_africa;
            case "FR" -> iconId = R.mipmap.ic_flag_france;
            case "IT" -> iconId = R.mipmap.ic_flag_italy;
            case "IN" -> iconId = R.mipmap.ic_flag_india;
            case "SW", "SWE", "SWEDEN" -> iconId = R.mipmap.ic_flag_sweden;
            case "SP", "SPAN", "SPAIN" -> iconId = R.mipmap.ic_flag_span;
            case "ISRAEL" -> iconId = R.mipmap.ic_flag_israel;
            case "POLAND" -> iconId = R.mipmap.ic_flag_poland;
            case "CHILE" -> iconId = R.mipmap.ic_flag_chile;
            case "TH" -> iconId = R.mipmap.ic_flag_thailand;
            case "CA" -> iconId = R.mipmap.ic_flag_canada;
        }
        return iconId;
    }

    public NodeVO getSelectedNode()
    {
        return selectedNode;
    }

    /**
     * Marks the node whose key matches the saved one and stores it again; with no saved node or no
     * match, the first node is chosen and stored. With an empty list it returns at once, leaving
     * selectedNode null.
     */
    public void restoreSelection()
    {
        if (nodes.isEmpty()) return;

        // 获取已保存过的节点信息
        NodeVO selected = NodeManager.loadSelectedNode(context);
        if (null != selected)
        {
            // 从列表中查找保存过的节点,找出被选中的节点
            for (int i = 0; i < nodes.size(); i++)
            {
                NodeVO node = nodes.get(i);
                // Every node's flag is cleared while scanning, so only the match is flagged; if
                // keys repeat, the last match wins the positions and selectedNode.
                node.setSelected(false);
                if (selected.getKey().equals(node.getKey()))
                {
                    selectedPosition = i;
                    pendingPosition = i;
                    node.setSelected(true);
                    nodes.set(i, node);
                    this.selectedNode = node;
                }
            }

            if (null != selectedNode)
            {
                NodeManager.saveSelectedNode(context, selectedNode);
                return;
            }
        }

        // Fallback: e.g. a saved key no longer in the list selects index 0.
        this.selectedPosition = 0;
        this.pendingPosition = 0;
        this.selectedNode = nodes.get(0);
        selectedNode.setSelected(true);
        nodes.set(0, selectedNode);
        NodeManager.saveSelectedNode(context, selectedNode);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void loadResources()
    {
        this.normalBackground = context.getResources().getDrawable(R.drawable.style_shadow, context.getTheme());
        this.selectedBackground = context.getResources().getDrawable(R.drawable.style_shadow_selected, context.getTheme());
        this.offlineText = context.getResources().getString(R.string.tv_proxynode_offline);
        this.unknownText = context.getResources().getString(R.string.tv_proxynode_offline);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull NodeViewHolder viewHolder, int position)
    {
        if(null == nodes)
        {
            nodes = new ArrayList<>();
        }

        if(0 == nodes.size())
        {
            return;
        }

        NodeVO node = nodes.get(position);
        View iv = viewHolder.itemView;

        TextView tvFlagText = iv.findViewById(R.id.server_nation_name);
        ImageView ivFlagIcon = iv.findViewById(R.id.server_nation_icon);
        TextView tvAreaNum = iv.findViewById(R.id.server_areanum);
        TextView tvType = iv.findViewById(R.id.server_type);
        TextView tvNetLag = iv.findViewById(R.id.server_netlag);
        TextView tvConnectedNum = iv.findViewById(R.id.server_connected_num);

        String countryName = Constants.getCountryName(node.getArea());
        String strNodeName = " " + countryName;
        tvFlagText.setText(strNodeName);

        tvType.setText(Constants.getProxyNodeNames().get(node.getType()));
        tvAreaNum.setText(node.getAreanum());
        int netLag = node.getNetlag();
        String pingMs;
        // 0 and -1 mean no reading yet and show "-/-"; e.g. 120 shows "120 ms". Unlike
        // updateLatencyViews, binding shows high readings as numbers.
        if (0 == netLag || -1 == netLag)
            pingMs = "-/-";
        else
            pingMs = netLag + " ms";
        tvNetLag.setText(pingMs);

        String tvConnectedNumStr;
        // Type "1" always shows "--"; other types show the connection count, or "0" when it is
        // empty.
        if (!"1".equals(node.getType()))
        {
            if (AppUtils.isNotEmpty(node.getConnectnum()))
                tvConnectedNumStr = node.getConnectnum();
            else
                tvConnectedNumStr = "0";
        }
        else
        {
            tvConnectedNumStr = "--";
        }
        AppUtils.logDebug("tvConnectedNum:" + tvConnectedNumStr);
        tvConnectedNum.setText(tvConnectedNumStr);

        // The row background follows the node's own selected flag.
        if (node.isSelected())
        {
            iv.findViewById(R.id.sever_item_bg).setBackground(selectedBackground);
        }
        else
        {
            iv.findViewById(R.id.sever_item_bg).setBackground(normalBackground);
        }

        int iconId = getFlagResId(node);
        ivFlagIcon.setImageResource(iconId);

        iv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                long ts = System.currentTimeMillis();
                // Taps within 200 ms of the last accepted one are dropped; e.g. accepted at 1000,
                // a tap at 1150 is ignored and one at 1250 is accepted.
                if (ts - lastClickTime < 200)
                {
                    return;
                }
                lastClickTime = ts;

                // Asks the layout manager for the view's current adapter position rather than
                // using the position from bind time.
                int position = layoutManager.getPosition(view);
                pendingPosition = position;
                // 避免重复加载相同的节点
                if (pendingPosition == selectedPosition)
                {
                    return;
                }

                // applySelection must run before selectedPosition is overwritten, because it
                // clears the flag on the node at the old selectedPosition.
                applySelection();
                selectedPosition = pendingPosition;
            }
        });
    }

    @NonNull
    @Override
    public NodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater lif = LayoutInflater.from(parent.getContext());
        View iv = lif.inflate(R.layout.item_node, parent, false);
        return new NodeViewHolder(iv);
    }

    @Override
    public int getItemCount()
    {
        return nodes == null ? 0 : nodes.size();
    }

    /**
     * Flags and stores the pending node, clears the flag on the old one, then repaints the visible
     * rows. Callers keep the two positions different; if they were equal, the second step would
     * clear the flag just set.
     */
    public final void applySelection()
    {
        NodeVO node = nodes.get(pendingPosition);
        node.setSelected(true);
        nodes.set(pendingPosition, node);
        NodeManager.saveSelectedNode(context, node);

        NodeVO nodeOld = nodes.get(selectedPosition);
        nodeOld.setSelected(false);
        nodes.set(selectedPosition, nodeOld);
        selectedNode = node;
        updateLatencyViews();
    }

    /**
     * Clearing it stops every ping and ticker thread of every adapter at its next check; setting
     * it does not start any threads.
     */
    public void setPingEnabled(boolean pingEnabled)
    {
        NodeAdapter.pingEnabled = pingEnabled;
    }

    /**
     * One-shot thread that waits a second and then posts MSG_START_POLLING; startPolling returns
     * early when no rows are attached, and the wait gives the list time to lay them out.
     */
    public void schedulePolling()
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                SystemClock.sleep(1000);
                handler.sendEmptyMessage(MSG_START_POLLING);
            }
        });
        thread.start();
    }

    /**
     * Repaints highlight and latency text on attached rows only, child i standing for position
     * first + i; e.g. first visible position 4 and pendingPosition 6 highlights child 2.
     */
    public void updateLatencyViews()
    {
        if (0 == layoutManager.getChildCount())
            return;

        View itemView = layoutManager.getChildAt(0);
        if (null == itemView)
            return;

        // 列表可能已滚动，所以应获取第一个可见项的位置
        int posFirst = layoutManager.getPosition(itemView);
        int childCount = layoutManager.getChildCount();
        AppUtils.logDebug("posFirst : " + posFirst + " posSelected  : " + selectedPosition + " posSelectedNew  : " + pendingPosition);

        String tvContent;
        for (int i = 0; i < childCount; i++)
        {
            View view = layoutManager.getChildAt(i);
            if (null == view)
                continue;

            if (pendingPosition == i + posFirst)
            {
                view.findViewById(R.id.sever_item_bg).setBackground(selectedBackground);
            }
            else
            {
                view.findViewById(R.id.sever_item_bg).setBackground(normalBackground);
            }

            int nodeId = i + posFirst;
            int netLag = nodes.get(nodeId).getNetlag();
            // No reading (0 or -1) or a reading above 800 shows the offline text; e.g. 350 shows
            // "350 ms".
            if (0 == netLag || -1 == netLag)
            {
                tvContent = offlineText;
            }
            else if (netLag > 800)
            {
                tvContent = offlineText;
            }
            else
            {
                tvContent = netLag + " ms";
            }

            TextView tvNetLag = view.findViewById(R.id.server_netlag);
            tvNetLag.setText(tvContent);
        }
    }
}
