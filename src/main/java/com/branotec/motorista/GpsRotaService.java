/*
 * Records a vehicle's positions for the current load number (romaneio) into an append-only
 * JSON-lines file, and sends that file to the server in batches from a foreground location
 * service. Location callbacks and the send loop both run on the single HandlerThread "linha", so
 * the queue file, the last saved fix and the load number are handled on one thread. Spoken phrases
 * are queued and played on the main thread. Each server reply can end the service, switch the load
 * or the recording mode, change the cadence, and bring tower messages and phrases to speak. Route
 * data, cadence and the "already spoken" and "already notified" markers share one
 * SharedPreferences file, so they survive a service restart.
 */
package com.branotec.motorista;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// Serviço com a notificação FIXA enquanto a rota do celular está rodando.
//
// O celular guarda a posição do caminhão em dois modos (cadência vem do servidor):
// movendo (a cada N m rodados) e parado (a cada N s). A fila em disco
// sobrevive a queda de sinal e fechamento do app; cada medição leva o
// horário do aparelho e um id_cliente próprio.
//
// A resposta do servidor traz mais que o recebimento: traz as falas novas e a
// mensagem da torre. Cada fala com áudio é tocada pela URL do servidor; se o
// áudio falhar, a própria frase é lida com a voz do aparelho. O que já falou
// não volta.
public class GpsRotaService extends Service {

    /**
     * One preferences file holds route data, cadence (c_*), the spoken-phrase marker and the
     * notified-message marker.
     */
    private static final String PREFS = "gps_rota";
    /**
     * Package-private so the code that starts the service can fill the same extras that
     * onStartCommand reads back.
     */
    static final String EXTRA_ROMANEIO = "romaneio";
    static final String EXTRA_BASE = "base";
    static final String EXTRA_GRAVANDO = "gravando";
    static final String EXTRA_TOKEN = "token";
    private static final String TAG = "GpsRota";
    private static final String CANAL = "rota";
    private static final String CANAL_MENSAGENS = "mensagens";
    private static final String ROTA = "/api/motorista/posicoes";
    /**
     * With an empty queue the server is still asked once per this window, so orders and messages
     * keep arriving; empty rounds inside the window return envioMs without any request.
     */
    private static final long CONSULTA_MS = 60_000;      // consulta com a fila vazia
    private static final long SEM_SESSAO_MS = 300_000;   // sem login: tenta a cada 5 min
    /**
     * 57,600,000 ms is 16 × 3,600,000. It is measured from "inicio", which is reset only when a
     * different load starts.
     */
    private static final long MAX_JORNADA_MS = 57_600_000; // 16 h: limite de segurança
    /**
     * Differs from id 1 of the ongoing notification, so a message never replaces it; each new
     * message replaces the previous message notification.
     */
    private static final int AVISO_MENSAGEM = 2;

    // Cadência que a empresa controla (chega pela resposta do servidor)
    private volatile long movendoMs = 30_000;        // intervalo do GPS em movimento
    /**
     * These cadence fields are volatile because onStartCommand writes them on the main thread and
     * seguirCadencia writes them on the worker thread. The defaults match the fallbacks used when
     * nothing is persisted.
     */
    private volatile long paradoMs  = 120_000;       // parado: guarda a cada N ms
    private volatile float distanciaM = 300f;        // guarda a cada 300 m rodados
    private volatile long envioMs   = 60_000;                 // envio ao servidor
    /**
     * Example: 450 queued lines of one load go out as 200, 200 and 50, about one second apart,
     * because a round that leaves lines behind returns 1,000 ms.
     */
    private static final int LOTE = 200;                      // itens por envio
    /**
     * Applied only to the lines read into memory; see the trim in enviar.
     */
    private static final int MAX_FILA = 5000;

    /**
     * Server origin, prefixed to ROTA and to each phrase's audio path; when it is null,
     * onStartCommand stops the service.
     */
    private String base;
    /**
     * Stamped on every saved line, so each position stays tied to the load that was running when
     * it was taken.
     */
    private long romaneio;
    /**
     * False means standby: the GPS is not listened to, and any fix that still arrives is dropped.
     */
    private volatile boolean gravando = true;
    /**
     * Each line is {romaneio, posicao}. receber appends lines and enviar rewrites the file, both
     * on the worker thread, so they never overlap.
     */
    private File fila;
    private FusedLocationProviderClient gps;
    private LocationCallback retorno;
    private HandlerThread linha;
    private Handler tarefas;
    /**
     * Last saved fix and its wall-clock time; null until the first save, so the first fix is
     * always stored.
     */
    private Location ultima;
    private long ultimaEm;
    /**
     * Zero at start, so the first round with an empty queue still polls the server.
     */
    private long ultimaConsulta;
    private long inicio;
    /**
     * Set by encerrar so ciclo does not post itself again; cleared on every start.
     */
    private boolean encerrado;

    private TextToSpeech voz;
    /**
     * Becomes true only in the TTS init callback after SUCCESS; until then falarNoAparelho skips
     * the phrase.
     */
    private volatile boolean vozPronta;
    /**
     * True while one phrase is playing; read and written with filaFala on the main thread.
     */
    private volatile boolean falando;
    /**
     * Only touched inside principal posts and main-looper callbacks, so it needs no lock.
     */
    private final ArrayDeque<JSONObject> filaFala = new ArrayDeque<>();
    private final Handler principal = new Handler(Looper.getMainLooper());
    /**
     * The player currently preparing or playing, kept so onDestroy can release it.
     */
    private MediaPlayer tocador;
    /**
     * Latest focus request, kept because abandoning focus needs the same object.
     */
    private AudioFocusRequest foco;

    // Apaga os dados desta rota guardados no aparelho.
    static void esquecer(Context app) {
        // Clears only the route keys. Cadence and the fala_falada and msg_avisada markers stay, so
        // phrases already spoken and messages already notified remain suppressed after a route is
        // forgotten.
        app.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .remove("romaneio").remove("base").remove("gravando")
            .remove("token").remove("inicio").apply();
    }

    // Encerra o serviço e esquece a rota.
    private void encerrar(String motivo) {
        Log.i(TAG, "Serviço encerrado: " + motivo);
        // Set before stopSelf, so the ciclo run that called enviar sees it and does not
        // reschedule.
        encerrado = true;
        esquecer(this);
        // Removes the ongoing route notification together with the foreground state.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    // Standby: para de ouvir o GPS (não adianta gastar bateria sem rota).
    private synchronized void pararDeOuvir() {
        // retorno also works as the "listening" flag: null means no updates are registered, so a
        // second call does nothing.
        if (retorno == null) return;
        gps.removeLocationUpdates(retorno);
        retorno = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lives in the app's private files dir, so queued positions outlive the process.
        fila = new File(getFilesDir(), "posicoes.jsonl");
        gps = LocationServices.getFusedLocationProviderClient(this);
        // One worker thread for GPS callbacks and the send loop keeps file appends and rewrites in
        // order.
        linha = new HandlerThread("gps-rota");
        linha.start();
        tarefas = new Handler(linha.getLooper());

        NotificationManager gerente = getSystemService(NotificationManager.class);
        NotificationChannel canal = new NotificationChannel(CANAL, "Rota em andamento",
            NotificationManager.IMPORTANCE_LOW);
        canal.setDescription("Aparece enquanto a rota está em andamento e o aparelho envia a posição.");
        if (gerente != null) gerente.createNotificationChannel(canal);

        NotificationChannel avisos = new NotificationChannel(CANAL_MENSAGENS,
            "Mensagens da torre", NotificationManager.IMPORTANCE_HIGH);
        avisos.setDescription("Mensagens da torre de controle e da Camile durante a rota.");
        avisos.enableVibration(true);
        if (gerente != null) gerente.createNotificationChannel(avisos);

        // TTS starts asynchronously. onDone and onError come on a TTS thread, so fim is posted to
        // the main thread, where the phrase queue lives.
        voz = new TextToSpeech(this, status -> {
            if (status != TextToSpeech.SUCCESS) return;
            voz.setLanguage(new Locale("pt", "BR"));
            voz.setAudioAttributes(atributosDeFala());
            voz.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                @Override public void onDone(String id) { principal.post(GpsRotaService.this::fim); }
                @Override public void onError(String id) { principal.post(GpsRotaService.this::fim); }
            });
            vozPronta = true;
        });
    }

    // Abre mão da faixa de voz (não vamos mais falar agora): a música volta.
    private void soltarFoco() {
        // AudioFocusRequest exists only from API 26, so on older versions focus is neither
        // requested nor abandoned.
        AudioManager gerenciador = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (gerenciador != null && foco != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            gerenciador.abandonAudioFocusRequest(foco);
    }

    /**
     * TTS, MediaPlayer and the focus request share these attributes, so all speech counts as
     * navigation guidance.
     */
    private static AudioAttributes atributosDeFala() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    }

    // Pede a faixa de voz como navegação: baixa a música e a devolve quando
    // terminar de falar.
    private void pedirFoco() {
        AudioManager gerenciador = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (gerenciador == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Builds a new request on each phrase and overwrites foco, so soltarFoco abandons only the
        // latest one. MAY_DUCK lets other audio keep playing at a lower volume.
        foco = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(atributosDeFala()).build();
        gerenciador.requestAudioFocus(foco);
    }

    // A resposta trouxe falas novas: entram na fila, tocam uma por vez.
    // O "falada até" é anotado com o maior id recebido.
    private void falar(JSONArray falas) {
        // Runs on the worker thread, from seguirOrdem. Example: with fala_falada 10 and ids 9, 11,
        // 12 (empty text) and 13, it queues 11 and 13, and the marker becomes 13.
        if (falas == null || falas.length() == 0) return;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        long falada = prefs.getLong("fala_falada", 0);
        List<JSONObject> novas = new ArrayList<>();
        long maior = falada;
        for (int i = 0; i < falas.length(); i++) {
            JSONObject fala = falas.optJSONObject(i);
            if (fala == null) continue;
            long id = fala.optLong("id", 0);
            if (id > falada && !fala.optString("texto", "").isEmpty()) {
                novas.add(fala);
                maior = Math.max(maior, id);
            }
        }
        // The marker is saved when phrases are queued, before they play, and enviar sends it as
        // fala_ate. So these phrases are never asked for again, even if the service stops partway
        // through the queue.
        if (maior > falada) prefs.edit().putLong("fala_falada", maior).apply();
        if (novas.isEmpty()) return;
        // Hands the phrases to the main thread; if a phrase is already playing, its fim call picks
        // up the new ones.
        principal.post(() -> {
            filaFala.addAll(novas);
            if (!falando) tocarProxima();
        });
    }

    // Terminou ou falhou uma fala: a próxima já começa.
    // Quando não sobra nada, a faixa volta (a música retoma).
    private void fim() { falando = false; tocarProxima(); }

    private void tocarProxima() {
        JSONObject fala = filaFala.poll();
        // An empty queue ends the sequence: falando goes false and the ducked audio gets its
        // volume back.
        if (fala == null) { falando = false; soltarFoco(); return; }
        falando = true;
        pedirFoco();
        String texto = fala.optString("texto", "");
        String audio = fala.optString("audio", "");
        // The audio value is a path appended to base; without audio or base, the device voice
        // reads the text.
        if (!audio.isEmpty() && base != null) {
            // Voz natural do servidor: o áudio é tocado pela URL.
            MediaPlayer toca = null;
            try {
                toca = new MediaPlayer();
                toca.setAudioAttributes(atributosDeFala());
                toca.setDataSource(base + audio);
                // prepareAsync below loads the stream without blocking; playback starts only once
                // the player is prepared.
                toca.setOnPreparedListener(MediaPlayer::start);
                toca.setOnCompletionListener(mp -> { mp.release(); tocador = null; fim(); });
                // Returning true keeps MediaPlayer from also calling the completion listener, so
                // fim is not triggered twice for one phrase.
                toca.setOnErrorListener((mp, tipo, extra) -> {
                    // A frase não pode se perder por isso — a voz do aparelho fala.
                    mp.release(); tocador = null;
                    Log.w(TAG, "Voz natural falhou (" + tipo + "), fala com a voz do aparelho");
                    falarNoAparelho(fala);
                    return true; // tratado: sem o diálogo de erro do sistema
                });
                tocador = toca;
                toca.prepareAsync();
                return;
            } catch (Exception e) {
                // Reached when setDataSource or prepareAsync throws; the phrase then goes to the
                // device voice. The player that failed is released.
                if (toca != null) toca.release();
                tocador = null;
                // A frase não pode se perder: cai na voz do aparelho.
                falarNoAparelho(fala);
                return;
            }
        }
        falarNoAparelho(fala);
    }

    // Leitura com a voz do aparelho. Usada sem áudio do servidor
    // ou quando a voz natural falha.
    private void falarNoAparelho(JSONObject fala) {
        // Without TTS the phrase is skipped and the queue moves on; its id is already recorded, so
        // it is not requested again.
        if (!vozPronta) { fim(); return; }
        // A non-null utterance id is needed for the progress listener to report onDone or onError,
        // which drive fim.
        voz.speak(fala.optString("texto", ""), TextToSpeech.QUEUE_ADD, null, "fala-" + fala.optLong("id", 0));
    }

    @Override
    public int onStartCommand(Intent it, int flags, int idInicio) {
        // Runs on the main thread, on the first start and on every later start.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Dados novos só chegam no Intent que inicia a rota; num reinício do
        // próprio serviço (START_STICKY reinicia com intent null) vale o guardado.
        if (it != null && it.hasExtra(EXTRA_ROMANEIO)) {
            // Defaults to 0 when the extra is not a long, which then fails the check below and
            // stops the service.
            long rom = it.getLongExtra(EXTRA_ROMANEIO, 0);
            // Jornada (16 h) mede a RODADA, não o dia: um romaneio NOVO zera o
            // relógio; o mesmo romaneio não zera.
            SharedPreferences.Editor mudando = prefs.edit()
                .putLong("romaneio", rom)
                .putString("base", it.getStringExtra(EXTRA_BASE))
                .putBoolean("gravando", it.getBooleanExtra(EXTRA_GRAVANDO, true));
            if (it.hasExtra(EXTRA_TOKEN))
                mudando.putString("token", it.getStringExtra(EXTRA_TOKEN));
            // Example: stored load 42 with inicio set; a new Intent for 42 keeps inicio, while one
            // for 43 resets it to now.
            if (rom != prefs.getLong("romaneio", 0) || prefs.getLong("inicio", 0) == 0)
                mudando.putLong("inicio", System.currentTimeMillis());
            // apply updates the in-memory preferences at once, so the reads below already see
            // these values.
            mudando.apply();
        }
        romaneio = prefs.getLong("romaneio", 0);
        base = prefs.getString("base", null);
        gravando = prefs.getBoolean("gravando", true);
        // A cadência do servidor sobrevive a morte do serviço.
        movendoMs   = prefs.getLong("c_movendo", 30_000);
        paradoMs    = prefs.getLong("c_parado", 120_000);
        distanciaM  = prefs.getFloat("c_distancia", 300f);
        envioMs     = prefs.getLong("c_envio", 60_000);
        // Falls back to now when no start time was saved.
        inicio = prefs.getLong("inicio", System.currentTimeMillis());
        encerrado = false;
        // No load or no base: stop without asking for a restart.
        if (romaneio <= 0 || base == null) { stopSelf(); return START_NOT_STICKY; }
        // startForeground or ouvir (which declares SecurityException) can throw; any failure stops
        // the service as not sticky.
        try {
            // Serviço em primeiro plano do tipo localização.
            ServiceCompat.startForeground(this, 1, aviso(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            // Só ouve o GPS enquanto a rota grava (standby: não ouve).
            if (gravando) ouvir(); else pararDeOuvir();
        } catch (Exception e) {
            Log.w(TAG, "Não iniciou: " + e.getMessage());
            stopSelf();
            return START_NOT_STICKY;
        }
        // Removing first keeps repeated starts from running two loops; the first round comes 5 s
        // later.
        tarefas.removeCallbacks(ciclo);
        tarefas.postDelayed(ciclo, 5_000);
        // After the process is killed, the system restarts the service with a null intent, and the
        // saved route is used.
        return START_STICKY;
    }

    private Notification aviso() {
        // Request code 0, while message notifications use 1, so FLAG_UPDATE_CURRENT never
        // overwrites the other's intent.
        PendingIntent abrir = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The text follows gravando; seguirOrdem reposts this notification under id 1 when the
        // mode changes.
        return new NotificationCompat.Builder(this, CANAL)
            .setContentTitle(gravando ? "Rota em andamento" : "Rota do dia")
            .setContentText(gravando
                ? "A posição do veículo é enviada só durante a rota."
                : "A posição começa a ser enviada quando a rota sair.")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(abrir)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
    }

    // Ouvir o GPS no ritmo "movendo".
    private synchronized void ouvir() throws SecurityException {
        // Returns early when already registered; seguirCadencia unregisters first when it needs a
        // new interval.
        if (retorno != null) return;
        retorno = new LocationCallback() {
            @Override public void onLocationResult(LocationResult resultado) {
                Location posicao = resultado.getLastLocation();
                if (posicao != null) receber(posicao);
            }
        };
        // Interval and minimum are both movendoMs, so fixes arrive about once per interval;
        // receber then decides which ones to save.
        LocationRequest pedido = new LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY, movendoMs)
            .setMinUpdateIntervalMillis(movendoMs)
            .build();
        // Callbacks land on the worker looper, the same thread that runs ciclo.
        gps.requestLocationUpdates(pedido, retorno, linha.getLooper());
    }

    // Cai a cada posição; só guarda se andou distanciaM desde a última
    // guardada ou se já passou paradoMs.
    private void receber(Location posicao) {
        if (!gravando) return;
        long agora = System.currentTimeMillis();
        // Example with paradoMs 120,000 and distanciaM 300: a fix 40 s and 350 m after the last is
        // saved; 40 s and 50 m is skipped; 130 s and 0 m is saved.
        boolean passouTempo = ultima == null || (agora - ultimaEm) >= paradoMs;
        boolean andou = ultima != null && ultima.distanceTo(posicao) >= distanciaM;
        if (!passouTempo && !andou) return;

        // The reference moves before the write, so if the write fails that fix is not tried again.
        ultima = posicao;
        ultimaEm = agora;
        try {
            // Data em ISO UTC com milissegundos.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject medida = new JSONObject();
            // The id is created once, stored in the line, and resent unchanged on every retry of
            // that line.
            medida.put("id_cliente", UUID.randomUUID().toString());
            medida.put("lat", posicao.getLatitude());
            medida.put("lng", posicao.getLongitude());
            medida.put("precisao", Math.round(posicao.getAccuracy()));
            // Speed comes in m/s and is sent in km/h: 10 m/s becomes 36.
            if (posicao.hasSpeed()) medida.put("velocidade", Math.round(posicao.getSpeed() * 3.6));
            // Rounding can reach 360, so the modulo folds it: 359.6 → 360 → 0.
            if (posicao.hasBearing()) medida.put("rumo", Math.round(posicao.getBearing()) % 360);
            BatteryManager baterias = (BatteryManager) getSystemService(BATTERY_SERVICE);
            int bateria = baterias == null ? -1 : baterias.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // Sent only for 1..100; the -1 fallback and 0 are left out.
            if (bateria > 0 && bateria <= 100) medida.put("bateria", bateria);
            // Uses the fix's own time, not the moment it was saved.
            medida.put("data", iso.format(new Date(posicao.getTime())));

            // Uma linha por medição, com o romaneio da rota que rodava então:
            // a nova rota fica num romaneio NOVO sem misturar posições das
            // duas cargas.
            JSONObject linhaFila = new JSONObject();
            linhaFila.put("romaneio", romaneio);
            linhaFila.put("posicao", medida);
            // Append mode adds exactly one line per measurement.
            try (FileOutputStream saida = new FileOutputStream(fila, true)) {
                saida.write((linhaFila + "\n").getBytes(StandardCharsets.UTF_8));
            }
            Log.i(TAG, "Posição guardada para a carga " + romaneio);
        } catch (Exception e) {
            Log.w(TAG, "Não guardou a posição: " + e.getMessage());
        }
    }

    private final Runnable ciclo = new Runnable() {
        @Override public void run() {
            long proxima;
            try {
                // enviar's return value chooses the delay; see the cases in enviar.
                proxima = enviar();   // quanto esperar até a próxima rodada
            } catch (Exception e) {
                Log.w(TAG, "Envio falhou: " + e.getMessage());
                // Covers network errors and I/O errors; queue lines that cannot be parsed are left
                // out in enviar.
                proxima = 60_000;     // falha: tenta de novo em 1 min
            }
            // Once encerrar has run, the loop ends here.
            if (!encerrado) tarefas.postDelayed(this, proxima);
        }
    };

    // Uma rodada. Devolve o intervalo até a próxima.
    // Com a fila vazia, o servidor só é consultado a cada CONSULTA_MS;
    // a fila sai em lotes de até LOTE posições.
    private long enviar() throws Exception {
        long agora = System.currentTimeMillis();
        // Jornada: janela de segurança. Passou, encerra o serviço.
        if (agora - inicio > MAX_JORNADA_MS) {
            // Also forgets the route, so a restart with a null intent stops at once.
            encerrar("passou do limite da jornada");
            return CONSULTA_MS;
        }
        // The whole file is read each round; only lines sent with a 2xx reply, and cut lines (below),
        // are removed from it.
        List<String> linhas = fila.exists()
            ? Files.readAllLines(fila.toPath(), StandardCharsets.UTF_8)
            : new ArrayList<>();
        // A line cut short by a crash or a full disk during an append cannot be parsed: it is left
        // out here, and the next rewrite of the file drops it.
        linhas.removeIf(l -> {
            try { JSONObject item = new JSONObject(l); item.getLong("romaneio"); item.getJSONObject("posicao"); return false; }
            catch (Exception e) { return true; }
        });
        if (linhas.isEmpty()
                && (agora - ultimaConsulta) < CONSULTA_MS) return envioMs;
        ultimaConsulta = agora;
        // Fila muito grande (celular sem sinal por horas): envia só as mais novas.
        if (linhas.size() > MAX_FILA)
            linhas = new ArrayList<>(linhas.subList(linhas.size() - MAX_FILA, linhas.size()));
        // O lote segue o romaneio da linha mais VELHA da fila;
        // sem fila, vale o romaneio atual.
        long alvo = linhas.isEmpty()
            ? romaneio
            : new JSONObject(linhas.get(0)).getLong("romaneio");

        JSONArray posicoes = new JSONArray();
        int quantas = 0;
        // Example: lines for 42, 42, 42, then 43: this round sends three positions for 42, and 43
        // follows about 1 s later.
        for (String l : linhas) {
            JSONObject item = new JSONObject(l);
            if (item.getLong("romaneio") != alvo) break;    // fica para o próximo lote
            if (quantas >= LOTE) break;
            posicoes.put(item.getJSONObject("posicao"));
            quantas++;
        }

        String url = base + ROTA;
        JSONObject corpo = new JSONObject();
        corpo.put("romaneio_id", alvo);
        corpo.put("posicoes", posicoes);
        // Tells the server the highest phrase id already queued, so only newer phrases come back.
        corpo.put("fala_ate", getSharedPreferences(PREFS, MODE_PRIVATE).getLong("fala_falada", 0));

        String token = getSharedPreferences(PREFS, MODE_PRIVATE).getString("token", null);
        if (token != null) corpo.put("token_aparelho", token);
        HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
        int status;
        String resposta = null;
        try {
            conexao.setConnectTimeout(15_000);
            conexao.setReadTimeout(30_000);
            conexao.setRequestMethod("POST");
            conexao.setDoOutput(true);
            conexao.setRequestProperty("content-type", "application/json");
            conexao.setRequestProperty("x-requested-with", "lpdms");
            // Sem token, o POST vai com o cookie do WebView.
            String cookie = token != null ? null : CookieManager.getInstance().getCookie(url);
            if (cookie != null) conexao.setRequestProperty("cookie", cookie);
            try (OutputStream saida = conexao.getOutputStream()) {
                saida.write(corpo.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Only a 2xx reply has its body read; the others keep resposta null.
            status = conexao.getResponseCode();
            // A resposta traz as ordens e as falas novas: lê o corpo limitado.
            if (status >= 200 && status < 300) {
                try (InputStream entrada = conexao.getInputStream();
                     ByteArrayOutputStream lido = new ByteArrayOutputStream()) {
                    byte[] pedaco = new byte[2048];
                    int n;
                    // The size check runs before each write, so the body can go past 65,536 bytes
                    // by at most 2,047.
                    while ((n = entrada.read(pedaco)) > 0 && lido.size() < 65_536)
                        lido.write(pedaco, 0, n);
                    resposta = lido.toString("UTF-8");
                }
            }
        } finally {
            conexao.disconnect();
        }
        Log.i(TAG, "Envio de " + quantas + " posição(ões): HTTP " + status);
        // A 401 leaves the file untouched and the next round comes in 5 minutes.
        if (status == 401) {
            // Sem login: a posição já está guardada na fila, não é perda.
            return SEM_SESSAO_MS;
        }
        if (status >= 200 && status < 300) {
            if (quantas > 0)
                Files.write(fila.toPath(), linhas.subList(quantas, linhas.size()), StandardCharsets.UTF_8);
            seguirOrdem(resposta);               // avisos: nunca derrubam o ciclo
            // Lines still left, such as another load or the rest past LOTE, are sent after 1 s
            // instead of envioMs.
            return linhas.size() > quantas ? 1_000 : envioMs;     // ainda sobrou fila: esvazia curto
        }
        // Any other status keeps the file as it is and retries after envioMs.
        return envioMs;
    }

    // Resposta que manda o servidor: avisar a mensagem da torre e falar as
    // frases novas, e seguir as ordens de romaneio/gravando para esta carga.
    // Falhou ao ler, não muda nada (o ciclo continua no mesmo ritmo).
    private void seguirOrdem(String resposta) {
        if (resposta == null) return;
        try {
            JSONObject corpo = new JSONObject(resposta);
            // Messages and phrases are handled before "seguir" is checked, so even a stop reply
            // still delivers them.
            avisarMensagem(corpo.optJSONObject("mensagem"));
            falar(corpo.optJSONArray("falas"));
            if (!corpo.has("seguir")) return; // sem ordem: só fala
            if (!corpo.getBoolean("seguir")) {
                encerrar("o servidor avisou que não há rota em andamento");
                return;
            }
            // Cadência vinda do servidor (limitada contra configuração absurda).
            seguirCadencia(corpo.optJSONObject("cadencia"));
            // A missing romaneio keeps the current one; a missing gravando counts as true.
            long novo = corpo.optLong("romaneio", romaneio);
            boolean gravandoNovo = corpo.optBoolean("gravando", true);
            // Acts only on a positive load that differs from the current load or mode; the change
            // is also persisted so a restart keeps it.
            if (novo > 0 && (novo != romaneio || gravandoNovo != gravando)) {
                // As in onStartCommand, a new load starts a new journey; the same load keeps it.
                if (novo != romaneio) inicio = System.currentTimeMillis();
                romaneio = novo;
                gravando = gravandoNovo;
                getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putLong("romaneio", romaneio)
                    .putLong("inicio", inicio)
                    .putBoolean("gravando", gravando).apply();
                // On the worker thread; a SecurityException from ouvir lands in the catch below.
                if (gravando) ouvir(); else pararDeOuvir();
                NotificationManager gerente = getSystemService(NotificationManager.class);
                if (gerente != null) gerente.notify(1, aviso());
                Log.i(TAG, "Carga " + romaneio + (gravando ? ": rota em andamento" : ": aguardando a saída"));
            }
        } catch (Exception e) {
            Log.w(TAG, "Resposta do servidor não entendida: " + e.getMessage());
        }
    }

    // Avisa uma NOVA mensagem da torre no aparelho, uma vez por mensagem,
    // no canal com som.
    private void avisarMensagem(JSONObject mensagem) {
        if (mensagem == null) return;
        long nova = mensagem.optLong("id", 0);
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        long avisada = prefs.getLong("msg_avisada", 0);
        // Only positive ids above the last notified one alert. The marker is saved before the
        // notification is posted.
        if (nova <= 0 || nova <= avisada) return;
        prefs.edit().putLong("msg_avisada", nova).apply();
        String de = mensagem.optString("autor", "Torre");
        String texto = mensagem.optString("texto", "");
        // Request code 1, separate from the ongoing notification's 0. The flags bring back the
        // existing activity instead of stacking a new one.
        PendingIntent abrir = PendingIntent.getActivity(this, 1,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification nota = new NotificationCompat.Builder(this, CANAL_MENSAGENS)
            .setContentTitle("Mensagem de " + de)
            .setContentText(texto)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentIntent(abrir)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build();
        NotificationManager gerente = getSystemService(NotificationManager.class);
        if (gerente != null) gerente.notify(AVISO_MENSAGEM, nota);
        Log.i(TAG, "Mensagem " + nova + " avisada no aparelho");
    }

    private static long entre(long valor, long minimo, long maximo) {
        // Clamps into [minimo, maximo]: entre(2, 5, 120) gives 5, and entre(900, 30, 600) gives
        // 600.
        return Math.max(minimo, Math.min(maximo, valor));
    }

    // Cadência vinda do servidor → vale na próxima rodada. Qualquer campo
    // ausente mantém o valor atual.
    private void seguirCadencia(JSONObject cad) {
        if (cad == null) return;
        // The server sends seconds, converted here to ms; each default is the current value in
        // seconds. Example: movendo_s 2 becomes 5, so 5,000 ms.
        long movendo = entre(cad.optLong("movendo_s", movendoMs / 1000), 5, 120) * 1000;
        long parado = entre(cad.optLong("parado_s", paradoMs / 1000), 30, 600) * 1000;
        // Whole meters only: distancia_m 5000 is clamped to 1,000.
        float distancia = entre(cad.optLong("distancia_m", (long) distanciaM), 20, 1_000);
        long envio = entre(cad.optLong("envio_s", envioMs / 1000), 10, 300) * 1000;
        // No change, so no write and no GPS restart.
        if (movendo == movendoMs && parado == paradoMs && distancia == distanciaM && envio == envioMs) return;
        // Only movendoMs is built into the LocationRequest; the other values are read live by
        // receber and ciclo.
        boolean mudouAoAndar = movendo != movendoMs;
        movendoMs = movendo;
        paradoMs = parado;
        distanciaM = distancia;
        envioMs = envio;
        // Persiste: a cadência não morre com o serviço.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putLong("c_movendo", movendo)
            .putLong("c_parado", paradoMs)
            .putFloat("c_distancia", distanciaM)
            .putLong("c_envio", envioMs)
            .apply();
        Log.i(TAG, "Cadência: a cada " + movendo / 1000
            + " s andando " + (int) distancia + " m, " + parado / 1000 + " s parado, envio a cada " + envio / 1000 + " s");
        // Only while listening; in standby the new interval applies the next time ouvir runs.
        if (mudouAoAndar && retorno != null) {
            // O ritmo-base mudou: religa o GPS no novo intervalo.
            pararDeOuvir();
            try { ouvir(); } catch (SecurityException e) {
                Log.w(TAG, "Sem permissão para religar o GPS: " + e.getMessage());
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops GPS, voice and player, and returns audio focus before the thread ends.
        if (retorno != null) gps.removeLocationUpdates(retorno);
        if (voz != null) voz.shutdown();
        if (tocador != null) tocador.release();
        soltarFoco();
        // Drops a pending ciclo; quitSafely lets the message already running finish.
        tarefas.removeCallbacksAndMessages(null);
        linha.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
