/*
 * Stand-in for the dispatch server, which can't be had here: an HTTPS server on 127.0.0.1 (JDK
 * com.sun.net.httpserver, key from the start's keytool keystore). POST /api/motorista/posicoes
 * answers 401 without the device token that it was given and without a session cookie; else it
 * stores the posted positions per romaneio_id, prints each batch and answers from its own state,
 * which its operator sets with commands: mensagem {id, autor, texto}, falas [{id, texto, audio}]
 * (sent while above the fala_ate that the device posts), seguir, romaneio, gravando and cadencia
 * {movendo_s, parado_s, distancia_m, envio_s}. Any other GET serves a file from its folder (the
 * audio paths and the update APK).
 */
package com.branotec.motorista.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServidorFalso {

    private final HttpsServer servidor;
    private final File pasta;
    private final String token;
    /** The orders and news that each answer carries; set by the operator. */
    private final JSONObject estado = new JSONObject();
    private JSONArray falas = new JSONArray();
    /** Positions received, per romaneio_id. */
    public final Map<Long, JSONArray> posicoes = new LinkedHashMap<>();

    public ServidorFalso(int porta, File chaves, String senha, File pasta, String token) throws Exception {
        this.pasta = pasta;
        this.token = token;
        KeyStore loja = KeyStore.getInstance("PKCS12");
        try (FileInputStream entrada = new FileInputStream(chaves)) {
            loja.load(entrada, senha.toCharArray());
        }
        KeyManagerFactory chave = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        chave.init(loja, senha.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(chave.getKeyManagers(), null, null);
        servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
        servidor.createContext("/api/motorista/posicoes", this::posicoes);
        servidor.createContext("/", this::arquivo);
        servidor.start();
    }

    public void parar() {
        servidor.stop(0);
    }

    private synchronized void posicoes(HttpExchange troca) throws IOException {
        try {
            JSONObject corpo = new JSONObject(new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String cookie = troca.getRequestHeaders().getFirst("cookie");
            if (!token.equals(corpo.optString("token_aparelho")) && (cookie == null || !cookie.contains("sessao="))) {
                System.out.println("servidor: 401, sem token nem sessão");
                responder(troca, 401, "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            long carga = corpo.getLong("romaneio_id");
            JSONArray lote = corpo.getJSONArray("posicoes");
            JSONArray guardadas = posicoes.computeIfAbsent(carga, c -> new JSONArray());
            for (int i = 0; i < lote.length(); i++) guardadas.put(lote.get(i));
            System.out.println("servidor: carga " + carga + ", lote de " + lote.length() + " posição(ões), "
                + guardadas.length() + " no total; fala_ate " + corpo.optLong("fala_ate") + " " + lote);
            JSONObject resposta = new JSONObject(estado.toString()).put("recebidas", lote.length());
            JSONArray novas = new JSONArray();
            for (int i = 0; i < falas.length(); i++) {
                if (falas.getJSONObject(i).optLong("id") > corpo.optLong("fala_ate")) novas.put(falas.get(i));
            }
            if (novas.length() > 0) resposta.put("falas", novas);
            responder(troca, 200, resposta.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception erro) {
            responder(troca, 400, ("{\"erro\":" + JSONObject.quote(String.valueOf(erro.getMessage())) + "}")
                .getBytes(StandardCharsets.UTF_8));
        }
    }

    private void arquivo(HttpExchange troca) throws IOException {
        File alvo = new File(pasta, troca.getRequestURI().getPath()).getCanonicalFile();
        boolean existe = alvo.isFile() && alvo.getPath().startsWith(pasta.getCanonicalPath());
        System.out.println("servidor: GET " + troca.getRequestURI().getPath() + (existe ? " 200" : " 404"));
        responder(troca, existe ? 200 : 404, existe ? Files.readAllBytes(alvo.toPath()) : new byte[0]);
    }

    private static void responder(HttpExchange troca, int status, byte[] corpo) throws IOException {
        troca.getResponseHeaders().set("content-type", "application/json");
        troca.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(corpo);
        }
    }

    /** One operator command: mensagem, falas, seguir, romaneio, gravando or cadencia, then its value. */
    public synchronized void operar(String comando) throws Exception {
        String[] partes = comando.trim().split("\\s+", 2);
        String valor = partes.length > 1 ? partes[1] : "";
        switch (partes[0]) {
            case "mensagem": estado.put("mensagem", new JSONObject(valor)); break;
            case "falas": falas = new JSONArray(valor); break;
            case "seguir": case "gravando": estado.put(partes[0], Boolean.parseBoolean(valor)); break;
            case "romaneio": estado.put("romaneio", Long.parseLong(valor)); break;
            case "cadencia": estado.put("cadencia", new JSONObject(valor)); break;
            default: throw new IllegalArgumentException("comando do servidor desconhecido: " + partes[0]);
        }
        System.out.println("servidor: " + partes[0] + " = " + valor);
    }
}
