/*
 * The start: the host's part and no more. Runs the real MainActivity under Robolectric (the Android
 * host here) with the stand-in dispatch server (ServidorFalso) on 127.0.0.1:8443 and the GPS
 * stand-in (GpsFalso), then reads commands from standard input, one a line, and prints what comes
 * back. Commands:
 *   <GpsRota method> {json}      a call as the web page makes it (iniciar, parar, abrirExterno, ...)
 *   permissao concedida|negada   the answer that the location dialog gives
 *   instalacao permitida|negada  whether the app may install packages ("Permitir desta fonte")
 *   fix lat lng precisao velocidade rumo passo_s   lets passo_s seconds pass, then hands a fix
 *   esperar N                    lets N seconds pass (main looper and the service's thread run)
 *   servidor <command>           an operator command for the server (see ServidorFalso)
 *   estado                       what the service shows: notifications, speech, running, prefs, queue
 * System properties (the sandbox reloads this class, so no static field crosses): inicio.chaves
 * (keystore), inicio.senha (its password), inicio.pasta (the server's folder), inicio.token (the
 * device token that the server accepts).
 */
package com.branotec.motorista.stubs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Inicio {

    public static void main(String[] args) {
        Result resultado = new JUnitCore().run(Inicio.class);
        resultado.getFailures().forEach(f -> System.out.println("falhou: " + f.getTrace()));
        System.exit(resultado.wasSuccessful() ? 0 : 1);
    }

    private Ponte ponte;
    private int retornosVistos;
    private int falasVistas;
    private boolean rodava;
    private final Map<Integer, Notification> avisosVistos = new HashMap<>();

    @Test
    public void rodar() throws Exception {
        ServidorFalso servidor = new ServidorFalso(8443, new File(System.getProperty("inicio.chaves")),
            System.getProperty("inicio.senha"), new File(System.getProperty("inicio.pasta")),
            System.getProperty("inicio.token", "abc"));
        // The player streams base + audio: here it plays what the server serves, and fails on the rest.
        ShadowMediaPlayer.setMediaInfoProvider(dados -> {
            String fonte = ReflectionHelpers.getField(dados, "dataSource");
            try {
                HttpURLConnection conexao = (HttpURLConnection) new URL(fonte).openConnection();
                boolean serve = conexao.getResponseCode() == 200;
                conexao.disconnect();
                System.out.println("áudio " + fonte + (serve ? ": tocando" : ": falhou"));
                return serve ? new ShadowMediaPlayer.MediaInfo(2000, 0) : null;
            } catch (Exception erro) {
                System.out.println("áudio " + fonte + ": " + erro);
                return null;
            }
        });
        ponte = new Ponte();
        System.out.println("LP Motorista aberto em " + ponte.atividade.getBridge().getServerUrl()
            + "; GpsRota na ponte: " + (ponte.atividade.getBridge().getPlugin("GpsRota") != null));
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String linha;
        while ((linha = entrada.readLine()) != null) {
            linha = linha.trim();
            if (linha.isEmpty() || linha.startsWith("#")) continue;
            System.out.println("> " + linha);
            try {
                comando(linha, servidor);
            } catch (Exception erro) {
                System.out.println("erro: " + erro);
            }
            novidades();
        }
        estado();
        servidor.parar();
    }

    private void comando(String linha, ServidorFalso servidor) throws Exception {
        String[] partes = linha.split("\\s+", 2);
        String resto = partes.length > 1 ? partes[1] : "";
        switch (partes[0]) {
            case "permissao": ponte.concede = resto.startsWith("concedida"); break;
            case "instalacao":
                shadowOf(ponte.app.getPackageManager()).setCanRequestPackageInstalls(resto.startsWith("permitida"));
                break;
            case "esperar": ponte.esperar(Long.parseLong(resto)); break;
            case "servidor": servidor.operar(resto); break;
            case "estado": estado(); break;
            case "fix": {
                String[] v = resto.split("\\s+");
                ponte.esperar(Long.parseLong(v[5]));
                boolean ouvido = GpsFalso.entregar(Double.parseDouble(v[0]), Double.parseDouble(v[1]),
                    Float.parseFloat(v[2]), Float.parseFloat(v[3]), Float.parseFloat(v[4]), System.currentTimeMillis());
                if (!ouvido) System.out.println("ninguém ouve o GPS: posição perdida");
                ponte.girar();
                break;
            }
            case "addListener": ponte.enviar("addListener", resto); break;
            default: {
                JSONObject r = ponte.chamar(partes[0], resto.isEmpty() ? "{}" : resto);
                System.out.println("GpsRota." + partes[0] + (r.getBoolean("success")
                    ? " resolvido " + r.optJSONObject("data")
                    : " recusado: " + r.getJSONObject("error").optString("message")));
            }
        }
    }

    /** Prints what happened since the last command: events, screens opened, speech, notifications. */
    private void novidades() {
        if (rodava != (ponte.servico != null)) {
            rodava = !rodava;
            System.out.println(rodava ? "serviço ligado" : "serviço encerrado");
        }
        for (; retornosVistos < ponte.retornos.size(); retornosVistos++) {
            JSONObject r = ponte.retornos.get(retornosVistos);
            if ("addListener".equals(r.optString("methodName"))) System.out.println("evento atualizacao: " + r.optJSONObject("data"));
        }
        Intent tela;
        while ((tela = shadowOf(ponte.atividade).getNextStartedActivity()) != null) {
            if (!tela.getAction().endsWith("REQUEST_PERMISSIONS"))
                System.out.println("tela aberta: " + tela.getAction() + " " + tela.getDataString());
        }
        TextToSpeech voz = ShadowTextToSpeech.getLastTextToSpeechInstance();
        List<String> faladas = voz == null ? List.of() : shadowOf(voz).getSpokenTextList();
        if (faladas.size() < falasVistas) falasVistas = 0;
        for (; falasVistas < faladas.size(); falasVistas++) System.out.println("voz do aparelho: " + faladas.get(falasVistas));
        NotificationManager gerente = ponte.app.getSystemService(NotificationManager.class);
        for (int id : new int[] { 1, 2 }) {
            Notification nota = shadowOf(gerente).getNotification(id);
            if (nota != null && nota != avisosVistos.get(id)) {
                System.out.println("notificação " + id + ": " + shadowOf(nota).getContentTitle() + " — " + shadowOf(nota).getContentText());
            }
            avisosVistos.put(id, nota);
        }
    }

    private void estado() throws Exception {
        System.out.println("estado: serviço " + (ponte.servico != null ? "rodando" : "parado")
            + ", GPS " + (GpsFalso.retorno != null ? "ouvido" : "não ouvido"));
        SharedPreferences prefs = ponte.app.getSharedPreferences("gps_rota", 0);
        System.out.println("estado: preferências " + new JSONObject(prefs.getAll()));
        File fila = new File(ponte.app.getFilesDir(), "posicoes.jsonl");
        System.out.println("estado: fila " + (fila.exists() ? java.nio.file.Files.readAllLines(fila.toPath()).size() : 0) + " posição(ões)");
        TextToSpeech voz = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (voz != null) System.out.println("estado: falado " + shadowOf(voz).getSpokenTextList());
    }
}
