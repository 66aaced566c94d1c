/*
 * Builds a TripService bound to the Supplier whose service name matches exactly; each call returns
 * a new instance, and a null or unmatched name yields null.
 */
package kd.fi.er.business.trip.service.factory;

import kd.fi.er.business.trip.service.impl.TripService;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;

public class TripServiceFactory {

    /** 按服务名取服务商服务，未知服务名返回 null。 */
    public static ITripService getTripService(String serviceName) {
        for (Supplier supplier : Supplier.values()) {
            if (supplier.getServiceName().equals(serviceName)) {
                return new TripService(supplier);
            }
        }
        return null;
    }
}
