/*
 * Stand-in for the web page that the dispatch server serves into the bridge's WebView, and for the
 * parts of Android that Robolectric only records: starts the real MainActivity, posts GpsRota calls
 * through Capacitor's own message path (the "androidBridge" interface), collects what the bridge
 * sends back to the page (call results and "atualizacao" events), answers the permission dialog,
 * and runs GpsRotaService when the plug-in starts or stops it.
 */
package com.branotec.motorista.stubs;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import com.branotec.motorista.GpsRotaService;
import com.branotec.motorista.MainActivity;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

public final class Ponte {

    public final MainActivity atividade;
    public final Application app = RuntimeEnvironment.getApplication();
    /** Every message the bridge sent back to the page, in order. */
    public final List<JSONObject> retornos = new ArrayList<>();
    /** The running service, or null. */
    public ServiceController<GpsRotaService> servico;
    /** The answer that the permission dialog gives. */
    public boolean concede = true;
    private final WebView web;
    private final Object mensageiro;
    private String ultimoScript;
    private int proximoId = 1;
    private int partidas;
    private ShadowActivity.PermissionsRequest respondido;

    public Ponte() {
        // The host's wall clock starts at the machine's date and then moves with the loopers.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // Without a WebView package, BridgeActivity only shows that WebView is missing.
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        atividade = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = atividade.getBridge().getWebView();
        mensageiro = shadowOf(web).getJavascriptInterface("androidBridge");
    }

    /** Posts a call as the page does and returns its callbackId. */
    public String enviar(String metodo, String opcoes) throws Exception {
        String id = "c" + proximoId++;
        JSONObject mensagem = new JSONObject().put("callbackId", id).put("pluginId", "GpsRota")
            .put("methodName", metodo).put("options", new JSONObject(opcoes));
        mensageiro.getClass().getMethod("postMessage", String.class).invoke(mensageiro, mensagem.toString());
        return id;
    }

    /** Calls a method and waits for its result: {success, data} or {success:false, error}. */
    public JSONObject chamar(String metodo, String opcoes) throws Exception {
        String id = enviar(metodo, opcoes);
        for (int volta = 0; volta < 1500; volta++) {
            girar();
            for (JSONObject r : retornos) {
                if (id.equals(r.optString("callbackId")) && r.has("success")) return r;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("sem resposta para " + metodo);
    }

    /** Runs what is pending on the plug-ins' thread, the main thread and the service's thread. */
    public void girar() throws Exception {
        ocioso("CapacitorPlugins");
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        do {
            if (!principal.isIdle()) principal.runOneTask();
            anotar();
            responderPermissao();
            acompanharServico();
        } while (!principal.isIdle());
        ocioso("gps-rota");
        acompanharServico();
    }

    /** Lets N seconds pass, one at a time, so the service's delayed rounds run. */
    public void esperar(long segundos) throws Exception {
        for (long s = 0; s < segundos; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            girar();
        }
    }

    private static void ocioso(String nome) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && t.getName().equals(nome) && t.isAlive()) {
                Looper looper = ((HandlerThread) t).getLooper();
                try {
                    if (looper != null) shadowOf(looper).idle();
                } catch (IllegalStateException saindo) {
                    // The thread quit meanwhile (the service was destroyed).
                }
            }
        }
    }

    private void anotar() throws Exception {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        if (js == null || js == ultimoScript) return;
        ultimoScript = js;
        int abre = js.indexOf("fromNative(");
        if (abre >= 0) retornos.add(new JSONObject(js.substring(abre + 11, js.lastIndexOf(')'))));
    }

    private void responderPermissao() {
        ShadowActivity sombra = shadowOf(atividade);
        ShadowActivity.PermissionsRequest pedido = sombra.getLastRequestedPermission();
        if (pedido == null || pedido == respondido) return;
        respondido = pedido;
        if (concede) shadowOf(app).grantPermissions(pedido.requestedPermissions);
        else shadowOf(app).denyPermissions(pedido.requestedPermissions);
        int[] respostas = new int[pedido.requestedPermissions.length];
        Arrays.fill(respostas, concede ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        atividade.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, respostas);
    }

    /** Does what Android does with startForegroundService, stopService and stopSelf. */
    private void acompanharServico() {
        Intent pedido;
        while ((pedido = shadowOf(app).getNextStartedService()) != null) {
            if (!GpsRotaService.class.getName().equals(pedido.getComponent().getClassName())) continue;
            if (servico == null) servico = criarServico(pedido);
            servico.withIntent(pedido).startCommand(0, ++partidas);
        }
        boolean parado = false;
        while ((pedido = shadowOf(app).getNextStoppedService()) != null) parado = true;
        if (servico != null && (parado || shadowOf(servico.get()).isStoppedBySelf())) {
            servico.destroy();
            servico = null;
        }
    }

    /** Creates the service; the device's voice engine then reports that it is ready. */
    private static ServiceController<GpsRotaService> criarServico(Intent pedido) {
        ServiceController<GpsRotaService> novo = Robolectric.buildService(GpsRotaService.class, pedido).create();
        TextToSpeech voz = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(voz).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return novo;
    }

    /** Starts the service as the system does after killing the process: with a null Intent. */
    public void reiniciarServico() throws Exception {
        servico = criarServico(null);
        servico.get().onStartCommand(null, 0, ++partidas);
        girar();
    }
}
