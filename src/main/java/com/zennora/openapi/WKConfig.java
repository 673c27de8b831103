/*
 * Sets up the shared WKCommon singleton once, then starts optional modules. build wraps WKCommon
 * in a single WKConfig and registers a DataAgent that forwards page and event callbacks to WKData;
 * it throws if WKCommon.init reports failure. Later build calls return the first instance and
 * ignore their arguments. The instance init runs once, guarded by mIsInit, and reflectively calls
 * a static no-argument init on each optional module class in a fixed order. initAsync then starts
 * a background thread for the module that needs a context and channel, and for the SDK version
 * check. The static init chains build and init; setOverSea can be called between them.
 */
package com.zennora.openapi;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.zennora.data.open.WKData;
import com.zennora.openapi.common.WKCommon;
import com.zennora.openapi.common.data.DataAgent;
import com.zennora.openapi.common.utils.VersionUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class WKConfig {
    /**
     * Read and written only inside the synchronized static methods, so concurrent build calls
     * cannot create two instances.
     */
    private static WKConfig instance = null;
    private final WKCommon common;
    /**
     * getAndSet in init makes startup happen once even if init is called from several threads.
     */
    private AtomicBoolean mIsInit = new AtomicBoolean(false);

    /**
     * Repeat calls reuse the same instance and its mIsInit flag, so modules start only on the
     * first call.
     */
    public static synchronized void init(Application application, String appId, String aesKey, String aesIv, String md5Key, String channel) {
        build(application, appId, aesKey, aesIv, md5Key, channel).init();
    }

    public static String getSdkVersion() {
        // This string is what initAsync passes to VersionUtils for comparison with the published
        // release.
        return "2.1.9";
    }

    private WKConfig(WKCommon common) {
        this.common = common;
    }

    public static synchronized WKConfig build(Application application, String appId, String aesKey, String aesIv, String md5Key, String channel) {
        // First successful build wins. If WKCommon.init fails, the exception leaves instance null,
        // so a later call tries again with new arguments.
        if (instance != null) {
            return instance;
        }
        WKCommon common = WKCommon.getInstance();
        // The adapter forwards each DataAgent callback unchanged to the matching static WKData
        // method, so WKCommon can report page and event data without referring to WKData itself.
        boolean initialized = common.init(application, appId, aesKey, aesIv, md5Key, channel, new DataAgent() {
            @Override
            public void onPageStart(String page) {
                WKData.onPageStart(page);
            }

            @Override
            public void onPageEnd(String page) {
                WKData.onPageEnd(page);
            }

            @Override
            public void onEvent(String eventId) {
                WKData.onEvent(eventId);
            }

            @Override
            public void onEvent(String eventId, Map<String, String> map) {
                WKData.onEvent(eventId, map);
            }

            @Override
            public void onEvent(String eventId, Map<String, String> map, long value) {
                WKData.onEvent(eventId, map, value);
            }
        });
        if (initialized) {
            instance = new WKConfig(common);
        } else {
            throw new IllegalArgumentException("WKConfig.build failed, make sure all argument are correct!!!");
        }
        return instance;
    }

    /**
     * Returns this for chaining, e.g. build(...).setOverSea(true).init().
     */
    public WKConfig setOverSea(boolean overSea) {
        common.setOverSea(overSea);
        return this;
    }

    public void init() {
        if (!mIsInit.getAndSet(true)) {
            // Optional modules are started by reflection when they are on the classpath
            try {
                // Each module has its own try. A missing class is skipped silently, while other
                // failures are logged and the next module still starts.
                Class<?> cls = Class.forName("com.zennora.open.crash.WKCrash");
                if (cls != null) {
                    Method method = cls.getDeclaredMethod("init");
                    if (method != null) {
                        method.setAccessible(true);
                        // invoke(null) requires init to be static; setAccessible lets a non-public
                        // init be called.
                        method.invoke(null);
                    }
                }
            } catch (ClassNotFoundException e) {
            } catch (Throwable e) {
                Log.e("WKConfig", "WKCrash init error", e);
            }
            try {
                // Unlike the other blocks, this one has no separate ClassNotFoundException catch,
                // so a missing class here is logged as an error.
                Class<?> cls = Class.forName("com.zennora.data.open.WKData");
                if (cls != null) {
                    Method method = cls.getDeclaredMethod("init");
                    if (method != null) {
                        method.setAccessible(true);
                        method.invoke(null);
                    }
                }
            } catch (Throwable e) {
                Log.e("WKConfig", "WKData init error", e);
            }
            try {
                Class<?> cls = Class.forName("com.lantern.push.Push");
                if (cls != null) {
                    Method method = cls.getDeclaredMethod("init");
                    if (method != null) {
                        method.setAccessible(true);
                        method.invoke(null);
                    }
                }
            } catch (ClassNotFoundException e) {
            } catch (Throwable e) {
                Log.e("WKConfig", "WKPush init error", e);
            }

            try {
                Class<?> cls = Class.forName("com.lantern.auth.openapi.WkLogin");
                if (cls != null) {
                    Method method = cls.getDeclaredMethod("init");
                    if (method != null) {
                        method.setAccessible(true);
                        method.invoke(null);
                    }
                }
            } catch (ClassNotFoundException e) {
            } catch (Throwable e) {
                Log.e("WKConfig", "WkLogin init error", e);
            }

            try {
                Class<?> cls = Class.forName("com.lantern.auth.openapi.WkPay");
                if (cls != null) {
                    Method method = cls.getDeclaredMethod("init");
                    if (method != null) {
                        method.setAccessible(true);
                        method.invoke(null);
                    }
                }
            } catch (ClassNotFoundException e) {
            } catch (Throwable e) {
                Log.e("WKConfig", "WkPay init error", e);
            }

            try {
                Class<?> cls = Class.forName("com.lantern.sdk.upgrade.openapi.WKUpgrade");
                if (cls != null) {
                    Method method = cls.getDeclaredMethod("init");
                    if (method != null) {
                        method.setAccessible(true);
                        method.invoke(null);
                    }
                }
            } catch (ClassNotFoundException e) {
            } catch (Throwable e) {
                Log.e("WKConfig", "WkUpgrade init error", e);
            }

            // Runs only after every synchronous module has been attempted, and only on the first
            // init.
            initAsync();
        }

    }

    private void initAsync() {
        try {
            // The work runs off the caller's thread; a failure to even start the thread is
            // swallowed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Class<?> cls = Class.forName("com.zennora.open.adios.WKAdios");
                        if (cls != null) {
                            // This module needs init(Context, String); it receives the application
                            // context and the channel stored in WKCommon.
                            Method method = cls.getDeclaredMethod("init", Context.class, String.class);
                            if (method != null) {
                                method.setAccessible(true);
                                WKCommon common = WKCommon.getInstance();
                                method.invoke(null, common.getApplication().getApplicationContext(), common.getChannel());
                            }
                        }
                    } catch (ClassNotFoundException e) {
                    } catch (Throwable e) {
                        // If logging itself throws, the thread returns early and the version check
                        // below is skipped.
                        try {
                            Log.e("WKConfig", "WKAdios init error", e);
                        } catch (Throwable ignored) {
                            return;
                        }
                    }

                    try {
                        // Uses the outer common field; checkSDKVersion starts yet another thread,
                        // so this call returns at once.
                        VersionUtils.checkSDKVersion(common.getApplication().getApplicationContext(), WKConfig.getSdkVersion());
                    } catch (Throwable ignored) {
                    }
                }
            }).start();
        } catch (Throwable ignored) {
        }
    }
}
