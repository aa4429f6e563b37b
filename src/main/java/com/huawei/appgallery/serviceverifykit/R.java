package com.huawei.appgallery.serviceverifykit;

public final class R {
    private R() {
    }

    public static final class string {
        public static int ag_sdk_cbg_root = 0x7f0a0000;

        private string() {
        }
    }
}
