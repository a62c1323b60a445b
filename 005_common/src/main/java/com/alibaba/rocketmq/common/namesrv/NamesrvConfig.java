/*
 * Holds name server settings: the home directory, the cluster name, and file paths for key-value
 * config, validation rules and historical route info. Defaults are computed once per instance from
 * system properties and the environment, and any setter can replace one afterwards.
 */
package com.alibaba.rocketmq.common.namesrv;

import java.io.File;

public class NamesrvConfig {
    /**
     * Read from the rocketmq.home.dir system property, falling back to the ROCKETMQ_HOME
     * environment variable, and null when neither is set.
     */
    private String rocketmqHome = System.getProperty("rocketmq.home.dir",
                System.getenv("ROCKETMQ_HOME"));
        /**
         * Under the user's home directory, for example home /home/u with "/" as separator gives
         * /home/u/namesrv/kvConfig.json.
         */
        private String kvConfigPath = System.getProperty("user.home") + File.separator + "namesrv"
                + File.separator + "kvConfig.json";

        /**
         * Derived from rocketmqHome while the object is built. This works because that field is
         * declared, and so initialised, first. A null home yields a path starting with "null", and
         * a home of /opt/mq gives /opt/mq/conf/validation.json.
         */
        private String validationConfigPath = getRocketmqHome() + File.separator + "conf" + File.separator
                + "validation.json";
        private String hisRouteInfoPath = System.getProperty("user.home") + File.separator + "namesrv"
                + File.separator + "hisRouteInfo.json";
        private String namesrvClusterName = "DefaultNameSrv";

        public String getNamesrvClusterName() {
            return namesrvClusterName;
        }

        public void setNamesrvClusterName(String namesrvClusterName) {
            this.namesrvClusterName = namesrvClusterName;
        }

        public String getRocketmqHome() {
            return rocketmqHome;
        }

        public String getHisRouteInfoPath() {
            return hisRouteInfoPath;
        }

        /**
         * Changes only the home, so the validation path already derived from it keeps its old
         * value.
         */
        public void setRocketmqHome(String rocketmqHome) {
            this.rocketmqHome = rocketmqHome;
        }

        public String getKvConfigPath() {
            return kvConfigPath;
        }

        public void setKvConfigPath(String kvConfigPath) {
            this.kvConfigPath = kvConfigPath;
        }

        public String getValidationConfigPath() {
            return validationConfigPath;
        }

        public void setValidationConfigPath(String validationConfigPath) {
            this.validationConfigPath = validationConfigPath;
        }

        public void setHisRouteInfoPath(String hisRouteInfoPath) {
            this.hisRouteInfoPath = hisRouteInfoPath;
        }
}
