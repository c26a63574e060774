package com.hn.config;

import cn.hutool.core.util.StrUtil;
import cn.hutool.db.Db;
import cn.hutool.db.Entity;
import cn.hutool.db.ds.simple.SimpleDataSource;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.core.env.Environment;

/**
 * 配置工具类
 * 从数据库配置表读取配置
 */
public class HnConfigUtils {
	private static final Log log = LogFactory.get(); //使用Hutool LOG框架

	/** 配置表名称 */
	public static final String CONFIG_TABLE = "hn_config";

	/** 存储的配置容器 */
	private static Map<String, String> configMap = new HashMap<>(64);

	private static Environment springEnvironment;

	private HnConfigUtils() {
	}

	/**
	 * 初始化hn_config配置数据
	 * 建议系统启动时初始化，或者修改配置后重新调用该方法
	 * 默认配置key字段名：config_key
	 * 默认配置value字段名：config_value
	 * @param ds 数据源
	 * @param tableName 配置表名称
	 */
	public static void init(DataSource ds, String tableName) {
		try {
			Db db = Db.use(ds);
			List<Entity> list = db.findAll(tableName);
			for (Entity entity : list) {
				String configKey = entity.getStr("config_key");
				String configValue = entity.getStr("config_value");
				// Rows merge into the current map instead of replacing it, so a repeated key keeps
				// the later row and keys deleted from the table stay cached.
				configMap.put(configKey, configValue);
			}
			log.debug("{}配置读取:{}", CONFIG_TABLE, JSONUtil.toJsonStr(configMap));
		} catch (SQLException e) {
			// A SQL failure is only logged. The map keeps whatever it held before and callers get
			// no exception.
			log.error("{}配置读取异常:{}", CONFIG_TABLE, e.getMessage());
		}
	}

	/**
	 * 初始化hn_config配置数据
	 * 建议系统启动时初始化，或者修改配置后重新调用该方法
	 * 默认配置key字段名：config_key
	 * 默认配置value字段名：config_value
	 * @param ds 数据源
	 */
	public static void init(DataSource ds) {
		init(ds, CONFIG_TABLE);
	}

	/**
	 * 设置spring环境，配置容器中没有的key从环境中读取
	 * @param environment spring环境
	 */
	public static void init(Environment environment) {
		springEnvironment = environment;
	}

	/**
	 * 初始化配置map
	 * 初始化后读取配置无需再连接数据库
	 * @param map 配置Map
	 */
	public static void init(Map<String, String> map) {
		// The given map itself becomes the store, so later getConfig and setConfig calls write
		// into it. A null map makes every later lookup throw.
		configMap = map;
	}

	/**
	 * 初始化hn_config配置数据
	 * 建议系统启动时初始化，或者修改配置后重新调用该方法
	 * 默认配置key字段名：config_key
	 * 默认配置value字段名：config_value
	 * @param url 数据库链接
	 * @param username 数据库用户名
	 * @param password 数据库密码
	 */
	public static void init(String url, String username, String password) {
		DataSource ds = new SimpleDataSource(url, username, password);
		init(ds);
	}

	/**
	 * 初始化hn_config配置数据
	 * 建议系统启动时初始化，或者修改配置后重新调用该方法
	 * 默认配置key字段名：config_key
	 * 默认配置value字段名：config_value
	 * @param url 数据库链接
	 * @param username 数据库用户名
	 * @param password 数据库密码
	 * @param tableName 配置表名称
	 */
	public static void init(String url, String username, String password, String tableName) {
		DataSource ds = new SimpleDataSource(url, username, password);
		init(ds, tableName);
	}

	/**
	 * 获取配置，容器中为空时从spring环境读取并缓存
	 * @param key 配置key值
	 * @return 配置value值
	 */
	public static String getConfig(String key) {
		String val = configMap.get(key);
		// The Spring fallback runs only for blank values after init(Environment). Its result is
		// cached even when null, and a null entry is looked up again next time.
		if (StrUtil.isBlank(val) && springEnvironment != null) {
			try {
				val = springEnvironment.getProperty(key);
				configMap.put(key, val);
			} catch (NoClassDefFoundError e) {
				log.error("当前系统不在[spring]环境中");
			}
		}
		return val;
	}

	/**
	 * 设置配置
	 * @param key 配置key值
	 * @param value 配置value值
	 */
	public static void setConfig(String key, String value) {
		configMap.put(key, value);
	}

}
