package com.sigmob.sdk.base.common;

import android.database.Cursor;

import com.sigmob.logger.SigmobLog;
import com.sigmob.sdk.SdkCore;
import com.sigmob.sdk.base.models.BaseAdUnit;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ads kept for the ad server: the channel "1000" ads held in memory, whose crids go with each
 * request, and the stored ads in the ads table.
 */
public class AdCacheManager {

    private static final AdCacheManager instance = new AdCacheManager();
    /**
     * Not synchronized, and getCachedAds hands out this live list, not a copy.
     */
    private final List<BaseAdUnit> cachedAds = new ArrayList<BaseAdUnit>();

    public static AdCacheManager getInstance() {
        return instance;
    }

    public List<BaseAdUnit> getCachedAds() {
        return cachedAds;
    }

    public void addAd(BaseAdUnit adUnit) {
        cachedAds.add(adUnit);
    }

    public void removeAd(BaseAdUnit adUnit) {
        // Removes every ad with the same crid, not only this instance.
        for (Iterator<BaseAdUnit> it = cachedAds.iterator(); it.hasNext(); ) {
            if (it.next().getCrid().equals(adUnit.getCrid())) {
                it.remove();
            }
        }
    }

    /**
     * @return the file's MD5 as lower-case hex, or null when it cannot be read
     */
    public String getFileMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            // Signum 1 keeps the number positive, and %032x pads it to 32 hex digits, so a digest
            // starting with byte 0x0f gives "0f…" rather than "f…".
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * @return the first row of the query as an ad unit, or null when there is none
     */
    public static BaseAdUnit query(String table, String selection, String[] selectionArgs, String orderBy) {
        // The limit "1" reads at most one row, and only its ad column is turned into the unit.
        try (Cursor cursor = SdkCore.instance.getDbHelper().getReadableDatabase()
                .query(table, new String[]{"ad"}, selection, selectionArgs, null, null, orderBy, "1")) {
            return cursor.moveToFirst() ? new BaseAdUnit(cursor.getString(0)) : null;
        } catch (Exception e) {
            // Any failure, including stored JSON that does not parse, is logged and treated as no
            // row.
            SigmobLog.e(e.getMessage());
            return null;
        }
    }

    public static void deleteAdUnit(BaseAdUnit adUnit) {
        // Deletes every row with this request id.
        SdkCore.instance.getDbHelper().getWritableDatabase()
                .delete("ads", "request_id=?", new String[]{adUnit.getRequest_id()});
    }
}
