/*
 * Stand-in for Google Play services' fused location provider, which this machine lacks: a
 * Robolectric shadow of LocationServices whose FusedLocationProviderClient keeps the
 * LocationCallback that GpsRotaService registers (with its request and looper), drops it on
 * removeLocationUpdates, and hands it the fixes that the start or a test gives, as a device would.
 */
package com.branotec.motorista.stubs;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.lang.reflect.Proxy;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

@Implements(LocationServices.class)
public class GpsFalso {

    /** The callback registered now, or null when nobody listens. */
    public static volatile LocationCallback retorno;
    public static volatile LocationRequest pedido;
    private static volatile Looper linha;

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context contexto) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(GpsFalso.class.getClassLoader(),
            new Class<?>[] { FusedLocationProviderClient.class }, (proxy, metodo, args) -> {
                if (metodo.getName().equals("requestLocationUpdates") && args.length == 3
                        && args[1] instanceof LocationCallback) {
                    pedido = (LocationRequest) args[0];
                    retorno = (LocationCallback) args[1];
                    linha = (Looper) args[2];
                } else if (metodo.getName().equals("removeLocationUpdates") && args[0] == retorno) {
                    retorno = null;
                } else if (metodo.getDeclaringClass() == Object.class) {
                    return metodo.getName().equals("equals") ? proxy == args[0]
                        : metodo.getName().equals("hashCode") ? System.identityHashCode(proxy) : "GpsFalso";
                }
                return null;
            });
    }

    /**
     * Hands one fix to the registered callback on its looper and waits until it was handled.
     * Returns false when no callback is registered (the fix is lost, as on a device).
     */
    public static boolean entregar(double lat, double lng, float precisao, float velocidade, float rumo, long quando) {
        LocationCallback atual = retorno;
        if (atual == null) return false;
        Location fix = new Location("fused");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(precisao);
        fix.setSpeed(velocidade);
        fix.setBearing(rumo);
        fix.setTime(quando);
        new Handler(linha).post(() -> atual.onLocationResult(LocationResult.create(List.of(fix))));
        shadowOf(linha).idle();
        return true;
    }
}
