/*
 * Robolectric tests that drive the GpsRota plugin through Ponte's chamar, whose JSON reply carries
 * success plus data or error.message. Each test then checks the side effects: the "gps_rota"
 * SharedPreferences, the foreground service held in ponte.servico, and the activities started on
 * ponte.atividade. abrir builds a fresh Ponte before every test. servir creates the https
 * MockWebServer that download tests need, and fechar shuts it down. proximaTela skips permission
 * requests, so assertions only see screens the plugin opens itself.
 */
package com.branotec.motorista;

import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.branotec.motorista.stubs.GpsFalso;
import com.branotec.motorista.stubs.Ponte;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GpsRotaPluginTest {

    private Ponte ponte;
    private SharedPreferences prefs;
    /**
     * Null until servir runs, which is why fechar checks it before shutting down.
     */
    private MockWebServer servidor;

    @Before
    public void abrir() {
        ponte = new Ponte();
        prefs = ponte.app.getSharedPreferences("gps_rota", 0);
    }

    @After
    public void fechar() throws Exception {
        if (servidor != null) servidor.shutdown();
    }

    /**
     * Takes started activities one at a time, discarding any whose action ends in
     * REQUEST_PERMISSIONS, and returns the first other one or null. Whatever it reads is consumed,
     * so the next call moves on to later screens.
     */
    private Intent proximaTela() {
        Intent tela;
        do tela = shadowOf(ponte.atividade).getNextStartedActivity();
        while (tela != null && tela.getAction().endsWith("REQUEST_PERMISSIONS"));
        return tela;
    }

    /**
     * Asserts that the reply failed and returns its message, so refusal tests can compare the text
     * directly.
     */
    private static String erro(JSONObject r) throws Exception {
        assertFalse(r.getBoolean("success"));
        return r.getJSONObject("error").getString("message");
    }

    @Test
    public void telaSobeComGpsRotaNaPonte() {
        assertNotNull(ponte.atividade.getBridge().getPlugin("GpsRota"));
    }

    @Test
    public void iniciarLigaOServicoEPedeBateriaUmaVez() throws Exception {
        // romaneio arrives as 7.0 here and as the integer 7 in the second call; both succeed, and
        // the stored long is 7.
        JSONObject r = ponte.chamar("iniciar", "{\"romaneio\":7.0,\"base\":\"http://127.0.0.1:9\",\"token\":\"abc\"}");
        assertTrue(r.getBoolean("success"));
        assertNotNull(shadowOf(ponte.servico.get()).getLastForegroundNotification());
        assertEquals(7, prefs.getLong("romaneio", 0));
        assertEquals("http://127.0.0.1:9", prefs.getString("base", null));
        assertEquals("abc", prefs.getString("token", null));
        assertTrue(prefs.getBoolean("gravando", false));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, proximaTela().getAction());

        // A repeat start without a token still succeeds but opens no screen, so the battery
        // exemption is asked only on the first start.
        assertTrue(ponte.chamar("iniciar", "{\"romaneio\":7,\"base\":\"http://127.0.0.1:9\"}").getBoolean("success"));
        assertNull(proximaTela());
    }

    @Test
    public void iniciarRecusa() throws Exception {
        assertEquals("Informe a carga e o endereço do servidor.", erro(ponte.chamar("iniciar", "{\"romaneio\":7}")));
        assertEquals("Informe a carga e o endereço do servidor.", erro(ponte.chamar("iniciar", "{\"base\":\"http://x\"}")));
        // Denying the location permission refuses the start, and ponte.servico stays null, so no
        // service was created.
        ponte.concede = false;
        assertEquals("Permita a localização para acompanhar a rota.",
            erro(ponte.chamar("iniciar", "{\"romaneio\":7,\"base\":\"http://x\"}")));
        assertNull(ponte.servico);
    }

    @Test
    public void pararDesligaEEsqueceARota() throws Exception {
        ponte.chamar("iniciar", "{\"romaneio\":7,\"base\":\"http://127.0.0.1:9\",\"token\":\"abc\"}");
        // Set by hand to show that parar clears the route keys but keeps the last spoken id.
        prefs.edit().putLong("fala_falada", 4).apply();
        assertTrue(ponte.chamar("parar", "{}").getBoolean("success"));
        assertNull(ponte.servico);
        for (String chave : new String[] { "romaneio", "base", "gravando", "token", "inicio" })
            assertFalse(chave, prefs.contains(chave));
        assertEquals(4, prefs.getLong("fala_falada", 0));
    }

    @Test
    public void abrirExternoAbreLink() throws Exception {
        assertTrue(ponte.chamar("abrirExterno", "{\"url\":\"https://mapa.exemplo/rota\"}").getBoolean("success"));
        Intent aberto = proximaTela();
        assertEquals(Intent.ACTION_VIEW, aberto.getAction());
        assertEquals("https://mapa.exemplo/rota", aberto.getDataString());
    }

    @Test
    public void abrirExternoRecusa() throws Exception {
        assertEquals("Endereço inválido.", erro(ponte.chamar("abrirExterno", "{\"url\":\"ftp://x/y\"}")));
        assertEquals("Endereço inválido.", erro(ponte.chamar("abrirExterno", "{}")));
        // With activity checking on, a started intent that no activity resolves fails, which
        // produces the "no app" refusal.
        shadowOf(ponte.app).checkActivities(true);
        assertEquals("Nenhum aplicativo para abrir o arquivo.",
            erro(ponte.chamar("abrirExterno", "{\"url\":\"http://x/y\"}")));
    }

    @Test
    public void marcarFaladaGuardaOMaior() throws Exception {
        // 5 and then 2 leaves 5, and a call without an id succeeds without lowering it.
        ponte.chamar("marcarFalada", "{\"id\":5}");
        ponte.chamar("marcarFalada", "{\"id\":2}");
        assertTrue(ponte.chamar("marcarFalada", "{}").getBoolean("success"));
        assertEquals(5, prefs.getLong("fala_falada", 0));
    }

    @Test
    public void versaoDoManifesto() throws Exception {
        JSONObject r = ponte.chamar("versao", "{}");
        assertEquals(1, r.getJSONObject("data").getLong("codigo"));
        assertEquals("1.0", r.getJSONObject("data").getString("nome"));
    }

    /** An https server for branotec.com (the hosts file points it here) serving the given body. */
    private String servir(byte[] corpo) throws Exception {
        // The certificate names branotec.com so hostname verification passes. The default
        // HttpsURLConnection socket factory is set to trust only this certificate. That factory is
        // global to the process and is replaced on each call.
        HeldCertificate certificado = new HeldCertificate.Builder().addSubjectAlternativeName("branotec.com").build();
        HandshakeCertificates lado = new HandshakeCertificates.Builder().heldCertificate(certificado).build();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
            .addTrustedCertificate(certificado.certificate()).build().sslSocketFactory());
        servidor = new MockWebServer();
        servidor.useHttps(lado.sslSocketFactory(), false);
        servidor.enqueue(new MockResponse().setBody(new Buffer().write(corpo)));
        servidor.start();
        // Allowing installs lets atualizar go on to download instead of stopping at the
        // unknown-sources screen.
        shadowOf(ponte.app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The port is random; the file name here is the one the installer URI ends with.
        return "https://branotec.com:" + servidor.getPort() + "/LP-Motorista.apk";
    }

    @Test
    public void atualizarBaixaConfereEAbreOInstalador() throws Exception {
        String url = servir(Files.readAllBytes(Paths.get("target/resources.ap_")));
        // After this registration, progress events for "atualizacao" appear in ponte.retornos
        // under methodName addListener.
        ponte.enviar("addListener", "{\"eventName\":\"atualizacao\"}");
        assertTrue(ponte.chamar("atualizar", "{\"url\":\"" + url + "\"}").getBoolean("success"));
        int eventos = 0, ultimo = -1;
        // The percentages must rise strictly, arrive more than once and end at 100.
        for (JSONObject r : ponte.retornos) {
            if (!"addListener".equals(r.optString("methodName"))) continue;
            int pct = r.getJSONObject("data").getInt("pct");
            assertTrue(pct > ultimo);
            ultimo = pct;
            eventos++;
        }
        assertTrue(eventos > 1);
        assertEquals(100, ultimo);
        Intent instalar = proximaTela();
        assertEquals("application/vnd.android.package-archive", instalar.getType());
        // The APK is handed out through the file provider under atualizacao/, with read permission
        // granted to the installer.
        assertEquals("content://com.branotec.motorista.fileprovider/atualizacao/LP-Motorista.apk", instalar.getDataString());
        assertTrue((instalar.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void atualizarRecusa() throws Exception {
        String invalido = "Endereço inválido.";
        // Only https on branotec.com passes: plain http and another host both get the address
        // refusal.
        assertEquals(invalido, erro(ponte.chamar("atualizar", "{\"url\":\"http://branotec.com/a.apk\"}")));
        assertEquals(invalido, erro(ponte.chamar("atualizar", "{\"url\":\"https://outro.com/a.apk\"}")));

        shadowOf(ponte.app.getPackageManager()).setCanRequestPackageInstalls(false);
        // With installs forbidden, the message starts with "Ligue" and the unknown-sources
        // settings screen opens.
        assertTrue(erro(ponte.chamar("atualizar", "{\"url\":\"https://branotec.com/a.apk\"}")).startsWith("Ligue"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, proximaTela().getAction());

        String falhou = "Não foi possível baixar a atualização. Confira o sinal e tente de novo.";
        assertEquals(falhou, erro(ponte.chamar("atualizar", "{\"url\":\"" + servir(new byte[1000]) + "\"}")));
        // The old server is shut down first because servir overwrites the field and fechar only
        // closes the last one.
        servidor.shutdown();
        // Bodies of 1,000 and 600,000 zero bytes are both refused with the download message, no
        // file remains in the cache, and no installer opens.
        assertEquals(falhou, erro(ponte.chamar("atualizar", "{\"url\":\"" + servir(new byte[600_000]) + "\"}")));
        assertFalse(new java.io.File(ponte.app.getCacheDir(), "atualizacao/LP-Motorista.apk").exists());
        assertNull(proximaTela());
    }
}
