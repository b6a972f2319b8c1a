package com.lanrato.riversdk.component.core.model;

public class PlatformInfo {

    public enum Platform {
        GOOGLEPLAY
    }

    /**
     * A store's configuration; apiKey is the store's public key.
     */
    public static class PlatformConfig {
        private String apiKey;

        public String getApiKey() {
            return apiKey;
        }

        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }
    }
}
