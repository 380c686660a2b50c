/*
 * Manages the proxy node list. syncNodes fetches it into AppConfig.baseConfig and a private
 * SharedPreferences file, findCurrentNode returns the saved selection or the first known node,
 * selectNode chooses by membership level, and startVpn writes the chosen node into the global
 * Trojan config. The list is stored as JSON under key "1" and the selected node under key "2" in
 * the same preferences file. Server calls block the caller while polling RequestClient and return
 * an int status where 0 is success.
 */
package app.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;

import app.net.util.AppUtils;
import app.net.util.ConfigKeys;
import app.net.util.JsonBox;
import app.net.util.JsonUtil;
import app.net.util.UserManager;

import com.meldarel.touch.base.Constants;
import com.meldarel.touch.pojo.NodeVO;

import trojan.core.Globals;
import trojan.core.TrojanHelper;
import trojan.core.common.prefs.PreferenceHelper;

import io.github.trojan_gfw.igniter.TrojanConfig;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class NodeManager {

	/**
	 * Returns 16 for no bytes, 5 for an empty box, 21 for a non-numeric RET_CODE, and otherwise
	 * the server's code.
	 */
	public final int parseStatus(byte[] backData) {
		if (backData == null) {
			return 16;
		}
		String rdStr = new String(backData, StandardCharsets.UTF_8);
		JsonBox retBox = new JsonBox(rdStr);
		if (retBox.isEmpty()) {
			return 5;
		}

		String retCodeStr = retBox.getString(ConfigKeys.RET_CODE);
		if (!AppUtils.isNumeric(retCodeStr)) {
			return 21;
		}
		int retCode = Integer.parseInt(retCodeStr);
		if (retCode != 0) {
			return retCode;
		}

		return 0;

	}

	/**
	 * Prefers the persisted selection. Without one, it uses the in-memory list if it is present
	 * and non-empty, else the persisted list, and returns that list's first entry. Any exception,
	 * including one from a null context, is logged and yields null.
	 */
	public final NodeVO findCurrentNode(Context mContext) {
		try {
			NodeVO savedNode = loadSelectedNode(mContext);
			if (savedNode != null) {
				return savedNode;
			} else {
				List<NodeVO> nodeList = null;
				if(AppConfig.baseConfig!=null&& !AppUtils.isNullOrEmpty(AppConfig.baseConfig.getNodeInfo())){
					nodeList = AppConfig.baseConfig.getNodeInfo();
				}else{
					nodeList = loadNodeList(mContext);
				}
				if (AppUtils.isNullOrEmpty(nodeList)) {
					return null;
				}
				return nodeList.get(0);
			}

		} catch (Exception ex) {
			AppUtils.logError(ex.getMessage());
		}
		return null;
	}

	/**
	 * A missing or empty stored string yields a new empty list, whatever fromJsonArray returned
	 * for it.
	 */
	public static List<NodeVO> loadNodeList(Context mContext) {
		SharedPreferences mSp = mContext.getSharedPreferences("100000001NODE", Context.MODE_PRIVATE);
		String jsonString = AppUtils.getPrefString(mSp, "1");
		List<NodeVO> nodeList = JsonUtil.fromJsonArray(jsonString, NodeVO.class);
		if (jsonString == null || jsonString.isEmpty()) {
			nodeList = new ArrayList<NodeVO>();
		}

		return nodeList;
	}

	/**
	 * Whatever fromJson gives for the stored string is returned; findCurrentNode treats null as no
	 * selection.
	 */
	public static NodeVO loadSelectedNode(Context mContext) {
		SharedPreferences mSp = mContext.getSharedPreferences("100000001NODE", Context.MODE_PRIVATE);
		String jsonString = AppUtils.getPrefString(mSp, "2");
		AppUtils.logDebug(":"+jsonString);
		return JsonUtil.fromJson(jsonString, NodeVO.class);
	}

	public static void saveNodeList(Context mContext, List<NodeVO> nodeList) {
		SharedPreferences mSp = mContext.getSharedPreferences("100000001NODE", Context.MODE_PRIVATE);
		AppUtils.putString(mSp, "1", JsonUtil.toJson(nodeList));
	}

	/**
	 * A null node leaves any earlier selection in place rather than clearing it.
	 */
	public static void saveSelectedNode(Context mContext, NodeVO node) {
		if(node==null){//考虑没有node的情况，这里加多一个判断
			return;
		}
		SharedPreferences mSp = mContext.getSharedPreferences("100000001NODE", Context.MODE_PRIVATE);
		AppUtils.putString(mSp, "2", JsonUtil.toJson(node));
	}


	/**
	 * Sends command 4 with no other fields; the wait loop gives up after about 3334 sleeps of 3
	 * ms, roughly ten seconds.
	 */
	public int syncNodes(Context mContext) {
		JsonBox currContract = new JsonBox();
		currContract.putNumberAsString(ConfigKeys.COMMAND, 4);
		RequestClient rClient = new RequestClient();
		rClient.startRequest(currContract);
		int cnt = 0;
		while (!rClient.isFinished()) {
			++cnt;
			SystemClock.sleep(3);
			if (cnt > 3333) {
				rClient.closeConnection();
				break;
			}
		}

		byte[] backData = rClient.getResponse();
		return parseNodeList(backData,mContext);
	}


	public final int parseNodeList(byte[] backData,Context mContext) {
		if (backData == null) {
			return 16;
		}
		String rdStr = new String(backData, StandardCharsets.UTF_8);
		JsonBox retBox = new JsonBox(rdStr);
		if (retBox.isEmpty()) {
			return 5;
		}

		String retCodeStr = retBox.getString(ConfigKeys.RET_CODE);
		if (!AppUtils.isNumeric(retCodeStr)) {
			// A non-numeric RET_CODE returns 5 here, unlike parseStatus.
			return 5;
		}
		int retCode = Integer.parseInt(retCodeStr);
		if (retCode != 0) {
			return retCode;
		}

		try {
			String nodeString = retBox.getString(ConfigKeys.NODES);
			List<NodeVO> nodes = JsonUtil.fromJsonArray(nodeString, NodeVO.class);
			// The in-memory config is updated before saving. If baseConfig is null, the
			// NullPointerException is caught, nothing is persisted and 5 is returned.
			AppConfig.baseConfig.setNodeInfo(nodes);
			saveNodeList(mContext,nodes);

		} catch (Exception ex) {
			AppUtils.logError(ex.getMessage());
			return 5;
		}

		return 0;
	}

	/**
	 * Reads UserManager.user and UserManager.areaInfo without null checks; areaInfo is the node
	 * last passed to startVpn, and the speed comes from the global Trojan config that startVpn
	 * also fills.
	 */
	public int reportDeviceInfo() {
		JsonBox currContract = new JsonBox();
		currContract.putNumberAsString(ConfigKeys.COMMAND, 19);
		currContract.put(ConfigKeys.USER_ID, UserManager.user.getUserId());
		currContract.put(ConfigKeys.CONTENT, UserManager.user.getDeviceInfo());
		currContract.put(ConfigKeys.APP_VERSION, UserManager.user.getAppVersion());
		currContract.put(ConfigKeys.CHANNEL, UserManager.user.getChannel());
		currContract.put(ConfigKeys.AREA,UserManager.areaInfo.getArea());
		currContract.put(ConfigKeys.AREA_NUM,UserManager.areaInfo.getAreanum());

		currContract.putNumberAsString("speed", Globals.getTrojanConfigInstance().getSpeed());

		RequestClient rClient = new RequestClient();
		rClient.startRequest(currContract);
		int cnt = 0;
		while (!rClient.isFinished()) {
			++cnt;
			SystemClock.sleep(3);
			if (cnt > 3333) {
				rClient.closeConnection();
				break;
			}
		}

		byte[] backData = rClient.getResponse();
		return parseStatus(backData);
	}

	/**
	 * The two preference flags are written first, then the config fields, and the config file
	 * last. A non-numeric port therefore throws NumberFormatException after the flags have changed
	 * but before the file is rewritten.
	 */
	public final void startVpn(Context mContext, NodeVO lastNode) {
		String remoteServerRemark = "22" + lastNode.getAddr();
		String remoteAddr = lastNode.getAddr();
		String remotePort = lastNode.getPort();
		String password = lastNode.getPasswd();

		setEnableClash(mContext,true);
		setAllowLan(mContext,false);
		// This changes the shared global config object in place, and TrojanHelper.writeTrojanConfig then saves it to
		// the config path.
		TrojanConfig config = Globals.getTrojanConfigInstance();
		config.setRemoteServerRemark(remoteServerRemark);
		config.setRemoteAddr(remoteAddr);
		config.setSNI("");
		config.setRemotePort(Integer.parseInt(remotePort));
		config.setPassword(password);
		config.setEnableIpv6(false);
        config.setVerifyCert(true);
        // The traffic limit from UserApi becomes the config's speed, which reportDeviceInfo later
        // sends.
        int speed = new UserApi().getTrafficLimit();
		config.setSpeed(speed);
		UserManager.areaInfo = lastNode;
		AppUtils.logDebug("speed:"+config.getSpeed());
		TrojanHelper.writeTrojanConfig(Globals.getTrojanConfigInstance(), Globals.getTrojanConfigPath());
	}





	/**
	 * Both flag writers store their values through the app's preferences content provider rather
	 * than SharedPreferences, so readers of that provider see them.
	 */
	public final void setEnableClash(Context context, boolean enable) {
		// Save the value into our content provider.
		PreferenceHelper.putBoolean(context.getContentResolver(), Uri.parse("content://com.meldarel.yoyovpn/preferences"),
				"enable_clash", enable);
	}

	public final void setAllowLan(Context context, boolean value) {
		// Save the value into our content provider.
		PreferenceHelper.putBoolean(
				context.getContentResolver(),
				Uri.parse("content://com.meldarel.yoyovpn/preferences"),
				"allow_lan",
				value);
	}


	/**
	 * Times a TCP connect with an 800 ms timeout. A connect of 120 ms returns true, while a
	 * timeout, an unresolvable host, a bad port or any other exception is logged and returns
	 * false. The socket is closed in the finally block.
	 */
	public static boolean	 isNodeReachable(NodeVO nodeVO) {
		Socket socket = null;
		boolean reachable = false;
		try {
			long start = System.currentTimeMillis();
			socket = SocketChannel.open().socket();
			socket.connect(new InetSocketAddress(nodeVO.getAddr(), Integer.parseInt(nodeVO.getPort())), 800);
			long end = System.currentTimeMillis();
			int tmpTime = (int) (end - start);
			// A connect that completes but takes 800 ms or more still counts as unreachable.
			reachable =  tmpTime < 800;
		} catch (Exception ex) {
			AppUtils.logError("server: " + ex);
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception ex) {}
			}
		}
		return reachable;
	}

	/**
	 * Scans from the end of the list, so later entries win. A null level counts as ordinary, and
	 * an unmatched level returns null. Ordinary prefers type "1" with zero timeouts, then any type
	 * "1"; member takes "1" or "3"; VIP also takes "5". For example, [type 3, type 1 with 2
	 * timeouts] gives the type 1 node to both an ordinary user and a member. NodeList must not be
	 * null, because the debug log reads its size first.
	 */
	public NodeVO selectNode(String level,List<NodeVO> NodeList){
    	NodeVO selectedNodeVO = null;
		AppUtils.logDebug("dsfsdfsdfsdf:"+level+" NodeList.size:"+NodeList.size());
	    if(((""+Constants.getOrdinaryLevel()).equals(level)) || level==null){
	    	for (int i = NodeList.size()-1; i >= 0; i--) {
	    		NodeVO nodeVO = NodeList.get(i);
	    		//过滤异常节点
				if(nodeVO.getTimeOutTimes() == 0 && "1".equals(nodeVO.getType())){
					selectedNodeVO = nodeVO;
					break;
				}
			}
	    	if(selectedNodeVO == null){
				for (int i = NodeList.size()-1; i >= 0; i--) {
					NodeVO nodeVO = NodeList.get(i);
					if("1".equals(nodeVO.getType())){
						selectedNodeVO = nodeVO;
						break;
					}
				}
			}
	    }

        // Each tier runs only when the level matches it, so an ordinary user never falls back to
        // type 3 or 5 nodes.
        if(selectedNodeVO == null && ((""+Constants.getMemberLevel()).equals(level))){
            for (int i = NodeList.size()-1; i >= 0; i--) {
                NodeVO nodeVO = NodeList.get(i);
                if("1".equals(nodeVO.getType()) || "3".equals(nodeVO.getType())){
                    selectedNodeVO = nodeVO;
                    break;
                }
            }
        }

        if(selectedNodeVO == null && ((""+Constants.getVipLevel()).equals(level))){//默认给最后一个符合的节点
            for (int i = NodeList.size()-1; i >= 0; i--) {
                NodeVO nodeVO = NodeList.get(i);
                if("1".equals(nodeVO.getType()) || "3".equals(nodeVO.getType()) || "5".equals(nodeVO.getType())){
                    selectedNodeVO = nodeVO;
                    break;
                }
            }
        }
	    return selectedNodeVO;
    }
}
