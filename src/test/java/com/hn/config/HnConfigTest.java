/*
 * Checks the config store in each of its modes: rows generated into the hn_config table in MariaDB
 * and loaded back, a table given by name, a plain map, and a Spring Environment that fills gaps.
 * HnConfigGenUtils writes settings, HnConfigUtils.init chooses the source and getConfig reads from
 * it. A scene name adds -scene to the keys of some services only.
 */
package com.hn.config;

import static com.hn.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.db.Db;
import cn.hutool.db.DbRuntimeException;
import cn.hutool.db.Entity;
import cn.hutool.db.ds.simple.SimpleDataSource;
import com.hn.utils.generate.HnConfigGenUtils;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

class HnConfigTest {

    final SimpleDataSource ds = new SimpleDataSource(DB_URL, DB_USER, DB_PASSWORD);
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh run value and
     * rows left by earlier runs cannot satisfy its assertions.
     */
    final String run = IdUtil.fastSimpleUUID();

    @AfterAll
    static void freshStore() {
        HnConfigUtils.init(new HashMap<>());
        // The cast picks the Environment overload of init. Resetting both sources after all tests
        // leaves later test classes with an empty map store.
        HnConfigUtils.init((Environment) null);
    }

    @Test
    void writesServicesPerSceneAndLoadsThem() throws Exception {
        // scene("shop") comes after dingRobot and chuangRui, so only the juHe key gets the -shop
        // suffix.
        HnConfigGenUtils.init(DB_URL, DB_USER, DB_PASSWORD)
                .dingRobot("tok" + run, "sec" + run)
                .chuangRui("ak" + run, "s", "sign", "t1")
                .scene("shop").juHe("jk" + run, "m1");
        HnConfigUtils.init(ds);
        assertEquals("tok" + run, HnConfigUtils.getConfig("robot.ding.accessToken"));
        assertEquals("ak" + run, HnConfigUtils.getConfig("sms.chuangRui.accesskey"));
        assertEquals("jk" + run, HnConfigUtils.getConfig("sms.juhe-shop.appkey"));

        Db db = Db.use(ds);
        Entity first = db.queryOne("select * from hn_config where config_key = ?", "sms.juhe-shop.appkey");
        // Writing the same key again must update the row in place: the config_id and create_time
        // stay the same, the value is new and update_time is set.
        HnConfigGenUtils.init(ds).scene("shop").juHe("again" + run, "m2");
        Entity row = db.queryOne("select * from hn_config where config_key = ?", "sms.juhe-shop.appkey");
        assertEquals("again" + run, row.getStr("config_value"));
        assertEquals(first.getInt("config_id"), row.getInt("config_id"));
        assertEquals(first.getDate("create_time"), row.getDate("create_time"));
        assertNotNull(row.getDate("update_time"));
        String tooLong = StrUtil.repeat('x', 101);
        // A 101-character value is expected to be refused by the database. The run scene keeps its
        // key apart from the shop key above.
        assertThrows(DbRuntimeException.class, () -> HnConfigGenUtils.init(ds).scene(run).juHe(tooLong, "m"));
    }

    @Test
    void loadsANamedTable() throws Exception {
        Db db = Db.use(ds);
        // replace into lets the test run again without a duplicate-key error on named.key.
        db.execute("create table if not exists hn_config_test (config_key varchar(100) primary key, config_value varchar(100))");
        db.execute("replace into hn_config_test values (?, ?)", "named.key", run);
        HnConfigUtils.init(DB_URL, DB_USER, DB_PASSWORD, "hn_config_test");
        assertEquals(run, HnConfigUtils.getConfig("named.key"));
    }

    @Test
    void mapModeAndScenes() {
        Map<String, String> map = new HashMap<>();
        // Here scene("shop") comes first, yet robot.ding.accessToken still has no suffix, so
        // dingRobot ignores the scene. jpush stores its boolean as the text "true".
        HnConfigGenUtils gen = HnConfigGenUtils.init(map).scene("shop")
                .juHe("k", "m").dingRobot("tok", "sec").jpush("app", "master", true);
        // The generator writes into the caller's own map instance.
        assertSame(map, gen.getMap());
        assertEquals("k", map.get("sms.juhe-shop.appkey"));
        assertEquals("tok", map.get("robot.ding.accessToken"));
        assertEquals("true", map.get("push.jpush.isProduce"));

        HnConfigUtils.init(map);
        assertEquals("m", HnConfigUtils.getConfig("sms.juhe-shop.mobanId"));
        HnConfigUtils.setConfig("set.key", "v");
        // setConfig writes through to the map that was given to init.
        assertEquals("v", map.get("set.key"));
    }

    @Test
    void environmentFillsBlankAndMissingValues() {
        StandardEnvironment env = new StandardEnvironment();
        Map<String, Object> props = new HashMap<>();
        props.put("env.blank", "fromEnv");
        props.put("env.missing", "fromEnv");
        props.put("env.set", "fromEnv");
        env.getPropertySources().addFirst(new MapPropertySource("test", props));
        // The store holds env.set, and env.blank is then set to a blank string. env.missing stays
        // absent until the Environment is attached.
        HnConfigUtils.init(new HashMap<>(Collections.singletonMap("env.set", "fromStore")));
        HnConfigUtils.setConfig("env.blank", " ");
        assertNull(HnConfigUtils.getConfig("env.missing"));
        HnConfigUtils.init(env);
        // After init(env), a blank or absent store value falls back to the environment, while a
        // non-blank store value wins.
        assertEquals("fromEnv", HnConfigUtils.getConfig("env.blank"));
        assertEquals("fromEnv", HnConfigUtils.getConfig("env.missing"));
        assertEquals("fromStore", HnConfigUtils.getConfig("env.set"));
    }
}
