/*
 * Stand-in for the in-house V6 JDBC helper (not served by any reachable registry) that
 * 002_client's MQSqlSessionUtil extends: getSqlSession() hands on to real MyBatis, configured by
 * the classpath resource mybatis-config.xml (shipped by the application, 002_client), whose
 * ${...} placeholders system properties may override.
 */
package com.lc.v6.jdbc.mybatis;

import java.io.IOException;
import java.io.InputStream;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.session.SqlSessionManager;

public class V6SqlSessionUtil {
    private static SqlSessionManager sqlSession;


    /**
     * One thread-safe session for all callers: each statement runs in a session of its own, which
     * commits and closes when the statement is done (callers never commit or close).
     */
    public static synchronized SqlSession getSqlSession() {
        if (sqlSession == null) {
            try {
                InputStream config = Resources.getResourceAsStream("mybatis-config.xml");
                sqlSession = SqlSessionManager.newInstance(new SqlSessionFactoryBuilder().build(config,
                    System.getProperties()));
            }
            catch (IOException e) {
                throw new IllegalStateException("mybatis-config.xml not found on the class path", e);
            }
        }
        return sqlSession;
    }
}
