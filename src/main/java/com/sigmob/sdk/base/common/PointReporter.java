/*
 * Both report methods build an entity and funnel it into commit. commit fills in the ad unit's
 * placement, ad type, load id and request id when a unit is given, then runs the decorator, then
 * commits the entity. Because the decorator runs after those fields are set, it can add to them or
 * overwrite them.
 */
package com.sigmob.sdk.base.common;

import com.sigmob.sdk.base.models.BaseAdUnit;
import com.sigmob.sdk.common.mta.PointEntitySigmob;
import com.sigmob.sdk.common.mta.PointEntitySigmobError;

/**
 * Builds report points from an ad unit, lets the caller decorate them and commits them.
 */
public class PointReporter {

    /**
     * Gets the entity as Object, so a caller casts it to the entity type it expects.
     */
    public interface Decorator {
        void decorate(Object entity);
    }

    public static void reportEvent(String category, String status, BaseAdUnit adUnit, Decorator decorator) {
        commit(new PointEntitySigmob(category, status), adUnit, decorator);
    }

    public static void reportError(String category, int error_code, String message, BaseAdUnit adUnit, Decorator decorator) {
        commit(PointEntitySigmobError.SigmobError(category, error_code, message), adUnit, decorator);
    }

    public static void reportError(String category, int error_code, String message, BaseAdUnit adUnit) {
        reportError(category, error_code, message, adUnit, null);
    }

    private static void commit(PointEntitySigmob entity, BaseAdUnit adUnit, Decorator decorator) {
        // With a null unit, the entity is committed without these four fields.
        if (adUnit != null) {
            entity.setPlacement_id(adUnit.getAdslot_id());
            entity.setAdtype(String.valueOf(adUnit.getAd_type()));
            entity.setLoad_id(adUnit.getLoad_id());
            entity.setRequest_id(adUnit.getRequest_id());
        }
        if (decorator != null) {
            decorator.decorate(entity);
        }
        entity.commit();
    }
}
