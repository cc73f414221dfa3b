package com.tellenix.eldorado;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random device UUID, made on first use and kept in preferences until reset.
 */
public class DeviceUUIDFactory {
    private static final String PREFS_FILE = "eldorado_device_id";
    private static final String PREFS_DEVICE_ID = "device_uuid";

    private final SharedPreferences prefs;

    public DeviceUUIDFactory(Context context) {
        prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public UUID getDeviceUuid() {
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
        }
        return UUID.fromString(id);
    }

    /**
     * Forgets the kept UUID, so the next getDeviceUuid makes a new one.
     */
    public void resetDeviceUuid(Context context) {
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().remove(PREFS_DEVICE_ID).commit();
    }
}
