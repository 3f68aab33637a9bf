/*
 * Robolectric tests of the service that GpsRota's iniciar starts, driven through Ponte and
 * GpsFalso. Each fix handed over by GpsFalso.entregar that passes the filter is appended as a JSON
 * line to posicoes.jsonl. The service posts batches to /api/motorista/posicoes on a local
 * MockWebServer. The dispatcher records each posted body together with its x-requested-with header
 * and answers from respostas, or 200 {} when nothing waits. A test therefore queues the server's
 * orders, lets time pass with ponte.esperar, and then checks the queue file, the recorded bodies,
 * the prefs and the notifications.
 */
package com.branotec.motorista;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import com.branotec.motorista.stubs.GpsFalso;
import com.branotec.motorista.stubs.Ponte;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GpsRotaServiceTest {

    private Ponte ponte;
    private SharedPreferences prefs;
    private MockWebServer servidor;
    /**
     * The server URL passed as base to iniciar; audio paths in falas are resolved against it.
     */
    private String base;
    /** Bodies that the service posted, in order; answers waiting to be given (else 200 {}). */
    private final List<JSONObject> recebidos = new ArrayList<>();
    /**
     * Concurrent because the dispatcher runs on the server's thread. For the same reason,
     * recebidos is only touched under its own lock.
     */
    private final ConcurrentLinkedQueue<MockResponse> respostas = new ConcurrentLinkedQueue<>();

    @Before
    public void abrir() throws Exception {
        servidor = new MockWebServer();
        servidor.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest pedido) {
                // Only position posts are recorded, but any request, audio included, takes the
                // next queued answer.
                if (pedido.getPath().startsWith("/api/motorista/posicoes")) {
                    try {
                        JSONObject corpo = new JSONObject(pedido.getBody().readUtf8());
                        // The header is stored in the body under _lpdms so tests can assert it
                        // alongside the fields.
                        corpo.put("_lpdms", pedido.getHeader("x-requested-with"));
                        synchronized (recebidos) { recebidos.add(corpo); }
                    } catch (Exception e) { throw new RuntimeException(e); }
                }
                MockResponse r = respostas.poll();
                return r != null ? r : new MockResponse().setBody("{}");
            }
        });
        servidor.start();
        base = "http://localhost:" + servidor.getPort();
        ponte = new Ponte();
        prefs = ponte.app.getSharedPreferences("gps_rota", 0);
    }

    @After
    public void fechar() throws IOException {
        servidor.shutdown();
    }

    private void iniciar(long romaneio) throws Exception {
        assertTrue(ponte.chamar("iniciar", "{\"romaneio\":" + romaneio + ",\"base\":\"" + base + "\",\"token\":\"abc\"}")
            .getBoolean("success"));
    }

    private void responder(String json) {
        respostas.add(new MockResponse().setBody(json));
    }

    /**
     * An absent file counts as an empty queue.
     */
    private List<String> fila() throws IOException {
        File arquivo = new File(ponte.app.getFilesDir(), "posicoes.jsonl");
        return arquivo.exists() ? Files.readAllLines(arquivo.toPath()) : List.of();
    }

    private JSONObject recebido(int i) {
        synchronized (recebidos) { return recebidos.get(i); }
    }

    private int quantosRecebidos() {
        synchronized (recebidos) { return recebidos.size(); }
    }

    /** A fix about 390 m north of the last one given (so it passes the 300 m filter). */
    private double lat = -23.5;
    /**
     * 0.0035° of latitude is about 0.0035 × 111,320 ≈ 390 m. Every fix carries the same timestamp,
     * so only the distance makes it count.
     */
    private void andar() {
        lat += 0.0035;
        assertTrue(GpsFalso.entregar(lat, -46.6, 5f, 10f, 90f, 1_700_000_000_000L));
    }

    @Test
    public void fixVaiParaAFilaComOsCampos() throws Exception {
        iniciar(7);
        assertTrue(GpsFalso.entregar(-23.5, -46.6, 8.4f, 10f, 359.6f, 1_700_000_000_000L));
        List<String> linhas = fila();
        assertEquals(1, linhas.size());
        JSONObject linha = new JSONObject(linhas.get(0));
        assertEquals(7, linha.getLong("romaneio"));
        JSONObject p = linha.getJSONObject("posicao");
        assertFalse(p.getString("id_cliente").isEmpty());
        assertEquals(-23.5, p.getDouble("lat"), 1e-9);
        assertEquals(-46.6, p.getDouble("lng"), 1e-9);
        // 8.4 m of accuracy gives 8, 10 m/s gives 36 (10 × 3.6, km/h), and a bearing of 359.6
        // gives 0, so it is rounded to 360 and wrapped.
        assertEquals(8, p.getInt("precisao"));
        assertEquals(36, p.getInt("velocidade"));
        assertEquals(0, p.getInt("rumo"));
        // The fix time in milliseconds is written as ISO-8601 UTC with milliseconds.
        assertEquals("2023-11-14T22:13:20.000Z", p.getString("data"));
    }

    @Test
    public void filtroPorDistanciaETempo() throws Exception {
        iniciar(7);
        assertTrue(GpsFalso.entregar(-23.5, -46.6, 5f, 0f, 0f, 1L));
        // 0.0004° ≈ 45 m, under the 300 m distance filter.
        assertTrue(GpsFalso.entregar(-23.5004, -46.6, 5f, 0f, 0f, 2L));   // 45 m, at once: skipped
        assertEquals(1, fila().size());
        // 0.0032° ≈ 355 m, so the fix is saved.
        assertTrue(GpsFalso.entregar(-23.5032, -46.6, 5f, 0f, 0f, 3L));   // 355 m: saved
        assertEquals(2, fila().size());
        ponte.esperar(119);
        assertTrue(GpsFalso.entregar(-23.5032, -46.6, 5f, 0f, 0f, 4L));   // 0 m, 119 s: skipped
        ponte.esperar(1);
        assertTrue(GpsFalso.entregar(-23.5032, -46.6, 5f, 0f, 0f, 5L));   // 0 m, 120 s: saved
        // During the waits, the first two fixes were posted and removed, so only the 120 s fix
        // remains. A fix is kept after 300 m of movement or 120 s without one.
        assertEquals(1, fila().size());
        assertEquals(2, recebido(0).getJSONArray("posicoes").length());
    }

    @Test
    public void enviaAFilaETiraOQueFoiAceito() throws Exception {
        iniciar(7);
        andar();
        andar();
        ponte.esperar(5);
        assertEquals(1, quantosRecebidos());
        JSONObject corpo = recebido(0);
        assertEquals(7, corpo.getLong("romaneio_id"));
        assertEquals(2, corpo.getJSONArray("posicoes").length());
        assertEquals("abc", corpo.getString("token_aparelho"));
        assertEquals(0, corpo.getLong("fala_ate"));
        // fala_ate is 0 because nothing has been spoken yet. The header value reaches the server
        // as "lpdms".
        assertEquals("lpdms", corpo.getString("_lpdms"));
        assertEquals(0, fila().size());
    }

    @Test
    public void semSessaoGuardaAFilaETentaDepois() throws Exception {
        iniciar(7);
        andar();
        // A 401 keeps the queue. The next attempt comes only after 300 more seconds and resends
        // the same positions.
        respostas.add(new MockResponse().setResponseCode(401));
        ponte.esperar(5);
        assertEquals(1, quantosRecebidos());
        assertEquals(1, fila().size());
        ponte.esperar(299);
        assertEquals(1, quantosRecebidos());
        ponte.esperar(1);
        assertEquals(2, quantosRecebidos());
        assertEquals(recebido(0).getJSONArray("posicoes").toString(), recebido(1).getJSONArray("posicoes").toString());
        assertEquals(0, fila().size());
    }

    @Test
    public void loteLevaUmaCargaSo() throws Exception {
        String p = "{\"id_cliente\":\"x\",\"lat\":1,\"lng\":2}";
        // Two lines for load 42 and one for load 43. Each post carries a single romaneio, the
        // oldest first, and the next batch follows within one more second.
        Files.write(new File(ponte.app.getFilesDir(), "posicoes.jsonl").toPath(), List.of(
            "{\"romaneio\":42,\"posicao\":" + p + "}", "{\"romaneio\":42,\"posicao\":" + p + "}",
            "{\"romaneio\":43,\"posicao\":" + p + "}"), StandardCharsets.UTF_8);
        iniciar(43);
        ponte.esperar(5);
        assertEquals(1, quantosRecebidos());
        assertEquals(42, recebido(0).getLong("romaneio_id"));
        assertEquals(2, recebido(0).getJSONArray("posicoes").length());
        ponte.esperar(1);
        assertEquals(43, recebido(1).getLong("romaneio_id"));
        assertEquals(1, recebido(1).getJSONArray("posicoes").length());
        assertEquals(0, fila().size());
    }

    @Test
    public void linhaCortadaNaoTravaAFila() throws Exception {
        // An append cut short by a crash, joined with the next line.
        Files.write(new File(ponte.app.getFilesDir(), "posicoes.jsonl").toPath(), List.of(
            "{\"romaneio\":7,\"posi{\"romaneio\":7,\"posicao\":{\"lat\":1}}"), StandardCharsets.UTF_8);
        // The broken line is dropped: only the new fix is posted, and the queue ends empty instead
        // of resending it.
        iniciar(7);
        andar();
        ponte.esperar(5);
        assertEquals(1, recebido(0).getJSONArray("posicoes").length());
        assertEquals(0, fila().size());
    }

    @Test
    public void ordensDoServidor() throws Exception {
        iniciar(7);
        // Cadence values are clamped. movendo_s 2 becomes 5,000 ms, parado_s 900 is capped at
        // 600,000 ms, distancia_m 5000 is capped at 1,000 m, and envio_s 20 stays 20,000 ms. The
        // location request interval follows movendo.
        responder("{\"seguir\":true,\"romaneio\":9,\"gravando\":false,"
            + "\"cadencia\":{\"movendo_s\":2,\"parado_s\":900,\"distancia_m\":5000,\"envio_s\":20}}");
        ponte.esperar(5);
        assertEquals(5_000, prefs.getLong("c_movendo", 0));
        assertEquals(600_000, prefs.getLong("c_parado", 0));
        assertEquals(1_000f, prefs.getFloat("c_distancia", 0), 0);
        assertEquals(20_000, prefs.getLong("c_envio", 0));
        assertEquals(5_000, GpsFalso.pedido.getIntervalMillis());
        assertEquals(9, prefs.getLong("romaneio", 0));
        assertFalse(prefs.getBoolean("gravando", true));
        // gravando false removes the GPS callback, yet the foreground notification (id 1) stays
        // up.
        assertNull(GpsFalso.retorno);
        NotificationManager gerente = ponte.app.getSystemService(NotificationManager.class);
        assertEquals("Rota do dia", shadowOf(shadowOf(gerente).getNotification(1)).getContentTitle());

        // gravando true registers the callback again, and posts now use load 9.
        responder("{\"seguir\":true,\"romaneio\":9,\"gravando\":true}");
        ponte.esperar(60);
        assertEquals(2, quantosRecebidos());
        assertNotNull(GpsFalso.retorno);
        assertEquals(9, recebido(1).getLong("romaneio_id"));

        // seguir false: the next post, within the 20 s send cadence, stops the service,
        // unregisters the GPS callback and clears the route.
        responder("{\"seguir\":false}");
        andar();
        ponte.esperar(20);
        assertEquals(3, quantosRecebidos());
        assertNull(ponte.servico);
        assertNull(GpsFalso.retorno);
        assertFalse(prefs.contains("romaneio"));
    }

    @Test
    public void novaCargaDoServidorZeraAJornada() throws Exception {
        iniciar(7);
        ponte.servico.destroy();
        // 16 h is 57,600,000 ms, so inicio is set 10 s short of it. The later waits pass that
        // limit. Load 9 from the server resets inicio, so the service keeps posting.
        prefs.edit().putLong("inicio", prefs.getLong("inicio", 0) - 57_590_000).apply();  // 10 s short of 16 h
        ponte.reiniciarServico();
        responder("{\"seguir\":true,\"romaneio\":9}");
        ponte.esperar(5);
        ponte.esperar(60);
        assertEquals(9, recebido(1).getLong("romaneio_id"));
        assertTrue(prefs.getLong("inicio", 0) > System.currentTimeMillis() - 120_000);
    }

    @Test
    public void mensagemDaTorreUmaVezPorId() throws Exception {
        iniciar(7);
        NotificationManager gerente = ponte.app.getSystemService(NotificationManager.class);
        // Shown as notification 2, titled "Mensagem de " plus autor. The same id answered again
        // after cancelling is not shown again.
        String mensagem = "{\"mensagem\":{\"id\":3,\"autor\":\"Torre\",\"texto\":\"Pare no posto\"}}";
        responder(mensagem);
        ponte.esperar(5);
        Notification nota = shadowOf(gerente).getNotification(2);
        assertEquals("Mensagem de Torre", shadowOf(nota).getContentTitle());
        assertEquals("Pare no posto", shadowOf(nota).getContentText());
        gerente.cancel(2);
        andar();
        responder(mensagem);
        ponte.esperar(60);
        assertEquals(2, quantosRecebidos());
        assertNull(shadowOf(gerente).getNotification(2));
    }

    @Test
    public void falasTocamOuCaemNaVozDoAparelho() throws Exception {
        List<ShadowMediaPlayer> tocadores = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((tocador, sombra) -> tocadores.add(sombra));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/a/11.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(base + "/a/14.mp3"), new IOException("sem áudio"));
        // With 10 already spoken, id 9 is skipped. Id 11 plays its audio through MediaPlayer and
        // is then released (END). The empty text of id 12 is not spoken. Ids 14 (its audio fails)
        // and 13 (no audio) fall back to TextToSpeech in array order. The stored id becomes the
        // largest, 14, and the next post reports it as fala_ate.
        prefs.edit().putLong("fala_falada", 10).apply();
        iniciar(7);
        JSONArray falas = new JSONArray()
            .put(new JSONObject().put("id", 9).put("texto", "velha"))
            .put(new JSONObject().put("id", 11).put("texto", "pelo áudio").put("audio", "/a/11.mp3"))
            .put(new JSONObject().put("id", 12).put("texto", ""))
            .put(new JSONObject().put("id", 14).put("texto", "áudio falhou").put("audio", "/a/14.mp3"))
            .put(new JSONObject().put("id", 13).put("texto", "sem áudio"));
        responder(new JSONObject().put("falas", falas).toString());
        ponte.esperar(4);
        ponte.esperar(5);
        assertEquals(14, prefs.getLong("fala_falada", 0));
        assertEquals(DataSource.toDataSource(base + "/a/11.mp3"), tocadores.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.END, tocadores.get(0).getState());
        ShadowTextToSpeech voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(List.of("áudio falhou", "sem áudio"), voz.getSpokenTextList());
        ponte.esperar(60);
        assertEquals(14, recebido(1).getLong("fala_ate"));
    }

    @Test
    public void reinicioSegueARotaGuardadaAteAJornada() throws Exception {
        iniciar(7);
        ponte.servico.destroy();   // the system kills the process
        // After the process dies, a restart resumes load 7 from prefs and listens to GPS again.
        ponte.reiniciarServico();
        assertNotNull(GpsFalso.retorno);
        ponte.esperar(5);
        assertEquals(7, recebido(0).getLong("romaneio_id"));

        ponte.servico.destroy();
        // 1 ms past 16 h of journey, the restart ends the service without posting and clears the
        // route.
        prefs.edit().putLong("inicio", prefs.getLong("inicio", 0) - 57_600_001).apply();
        ponte.reiniciarServico();
        ponte.esperar(5);
        assertEquals(1, quantosRecebidos());
        assertNull(ponte.servico);
        assertFalse(prefs.contains("romaneio"));
    }
}
