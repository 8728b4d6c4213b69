package com.renleTia.intelliClock.bean;

/**
 * The product configuration read from assets/config.txt by JsonUtil: for each product id, the
 * tabs to show and the setting rows.
 */
public class ConfigBean {

    private Product[] product;

    public Product[] getProduct() {
        return product;
    }

    public static class Product {

        private String productId;
        private String[] tabBarConfig;      // connect / alarm / music / setting
        private SettingBean[] settingConfig;

        public String getProductId() {
            return productId;
        }

        public String[] getTabBarConfig() {
            return tabBarConfig;
        }

        public SettingBean[] getSettingConfig() {
            return settingConfig;
        }
    }
}
