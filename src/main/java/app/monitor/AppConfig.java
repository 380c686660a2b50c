/*
 * One volatile static field holds base configuration shared across threads.
 */
package app.monitor;

import com.meldarel.touch.pojo.BaseConfigVO;

public class AppConfig {


	/**
	 * 基本配置信息
	 */
	public volatile static BaseConfigVO baseConfig;

}
