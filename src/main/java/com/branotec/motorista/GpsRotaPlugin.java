/*
 * Exposes native actions to the driver's web screen under the name GpsRota: starting and stopping
 * GpsRotaService, opening external http(s) links, storing the highest spoken cue id, reporting the
 * installed version, and downloading and installing an update APK. Starting runs iniciar, then
 * aposPermissao if location still has to be granted, then ligar, which starts the foreground
 * service and asks once for battery exemption. The "gps_rota" preferences file holds both the
 * spoken-cue counter and the battery-request flag. The update download runs on its own thread and
 * reports progress to listeners of the "atualizacao" event.
 */
package com.branotec.motorista;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plugin Capacitor que a tela do motorista chama para ligar/desligar o gravador
 * em segundo plano.
 */
@CapacitorPlugin(
    name = "GpsRota",
    permissions = {
        @Permission(alias = "localizacao", strings = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        }),
        @Permission(alias = "notificacao", strings = Manifest.permission.POST_NOTIFICATIONS)
    }
)
public class GpsRotaPlugin extends Plugin {

    // Both romaneio and base are required. Location is checked before starting, and the
    // notification permission is requested along with it.
    @PluginMethod
    public void iniciar(PluginCall chamada) {
        Double romaneio = chamada.getDouble("romaneio");
        String base = chamada.getString("base");
        if (romaneio == null || base == null) {
            chamada.reject("Informe a carga e o endereço do servidor.");
            return;
        }
        if (getPermissionState("localizacao") != PermissionState.GRANTED) {
            // Pede e, ao ser atendido, inicia sozinho no método abaixo.
            requestPermissionForAliases(new String[] { "localizacao", "notificacao" }, chamada, "aposPermissao");
            return;
        }
        ligar(chamada);
    }

    @PermissionCallback
    private void aposPermissao(PluginCall chamada) {
        // Only location decides the outcome; a refused notification permission still lets the
        // service start.
        if (getPermissionState("localizacao") != PermissionState.GRANTED) {
            chamada.reject("Permita a localização para acompanhar a rota.");
            return;
        }
        ligar(chamada);
    }

    private void ligar(PluginCall chamada) {
        Intent servico = new Intent(getContext(), GpsRotaService.class);
        // The web side sends numbers as doubles, so the load id is truncated to a long, for
        // example 1234.0 becomes 1234.
        servico.putExtra(GpsRotaService.EXTRA_ROMANEIO, chamada.getDouble("romaneio").longValue());
        servico.putExtra(GpsRotaService.EXTRA_BASE, chamada.getString("base"));
        if (chamada.getString("token") != null) {
            servico.putExtra(GpsRotaService.EXTRA_TOKEN, chamada.getString("token"));
        }
        // When the screen omits gravando, the service is told to record.
        servico.putExtra(GpsRotaService.EXTRA_GRAVANDO, chamada.getBoolean("gravando", true));
        // Chamado com a tela em primeiro plano, então a partida é permitida.
        ContextCompat.startForegroundService(getContext(), servico);

        // Runs after the service is started and before resolve, so the call succeeds even if the
        // battery prompt cannot open.
        pedirExcecaoDeBateria();
        chamada.resolve();
    }

    /**
     * Abre um endereço http(s) no aplicativo certo do celular.
     */
    @PluginMethod
    public void abrirExterno(PluginCall chamada) {
        String endereco = chamada.getString("url");
        if (endereco == null || !(endereco.startsWith("https://") || endereco.startsWith("http://"))) {
            chamada.reject("Endereço inválido.");
            return;
        }
        Intent intencao = new Intent(Intent.ACTION_VIEW, Uri.parse(endereco));
        // NEW_TASK is needed because the activity is started from the plugin's context rather than
        // directly from an activity.
        intencao.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intencao);
            chamada.resolve();
        } catch (Exception erro) {
            // Sem aplicativo para abrir o tipo de arquivo.
            chamada.reject("Nenhum aplicativo para abrir o arquivo.");
        }
    }

    /**
     * A tela diz qual fala já foi dita. Guarda o número mais alto.
     */
    @PluginMethod
    public void marcarFalada(PluginCall chamada) {
        Double id = chamada.getDouble("id");
        if (id != null) {
            SharedPreferences prefs = getContext()
                .getSharedPreferences("gps_rota", Context.MODE_PRIVATE);
            long atual = prefs.getLong("fala_falada", 0);
            // Only a larger id replaces the stored value. With 3 stored, id 5 saves 5 and id 2
            // leaves 3. A missing id changes nothing, and the call still resolves.
            if (id.longValue() > atual) {
                prefs.edit().putLong("fala_falada", id.longValue()).apply();
            }
        }
        chamada.resolve();
    }

    /** Número e nome desta versão instalada. */
    @PluginMethod
    public void versao(PluginCall chamada) {
        try {
            PackageInfo info = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            JSObject resultado = new JSObject();
            // From Android P the full long version code is read; older versions only have the int
            // versionCode field.
            long codigo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
            resultado.put("codigo", codigo);
            resultado.put("nome", info.versionName);
            chamada.resolve(resultado);
        } catch (Exception erro) {
            chamada.reject("Versão indisponível.");
        }
    }

    // Read buffer of 64 KiB for the update download.
    private static final int BUFFER_ATUALIZACAO = 65536;

    /**
     * Baixa o APK da atualização e abre o instalador, avisando a tela do
     * progresso em porcentagem pelo evento "atualizacao".
     */
    @PluginMethod
    public void atualizar(PluginCall chamada) {
        String endereco = chamada.getString("url");
        // O host do próprio servidor configurado no app também vale.
        String raizServidor = null;
        try {
            // The host of the bridge's server URL is the second accepted host. If it cannot be
            // read, it stays null and only the fixed host matches.
            raizServidor = Uri.parse(getBridge().getServerUrl()).getHost();
        } catch (Exception ignorada) {
            // Sem raiz, só o host fixo é aceito.
        }
        String host = endereco != null ? Uri.parse(endereco).getHost() : null;
        // The url must use https and its host must equal either the fixed host or the bridge
        // server's host; anything else is rejected.
        if (endereco == null || !endereco.startsWith("https://") || host == null
                || !(host.equals("branotec.com") || host.equals(raizServidor))) {
            chamada.reject("Endereço inválido.");
            return;
        }
        Context contexto = getContext();
        // From Android O the app needs the install-unknown-apps permission. The call is rejected
        // either way, and the driver must tap Update again after allowing it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !contexto.getPackageManager().canRequestPackageInstalls()) {
            // Sem essa autorização o instalador não abre; leva o motorista ao lugar de ligar.
            try {
                getActivity().startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + contexto.getPackageName())));
            } catch (Exception ignorada) {
                // Sem activity: avisa pela mensagem e cada um segue sozinho.
            }
            chamada.reject("Ligue \"Permitir desta fonte\", volte ao aplicativo e toque em Atualizar de novo.");
            return;
        }
        // The network download runs off the main thread, and the call is resolved or rejected from
        // this worker thread.
        new Thread(() -> {
            HttpURLConnection conexao = null;
            try {
                File pasta = new File(contexto.getCacheDir(), "atualizacao");
                pasta.mkdirs();
                // A fixed file name in the cache folder, so each download overwrites the previous
                // one.
                File destino = new File(pasta, "LP-Motorista.apk");
                conexao = (HttpURLConnection) new URL(endereco).openConnection();
                conexao.setConnectTimeout(20000);
                conexao.setReadTimeout(60000);
                // Any status other than 200, including redirects, goes to the catch block and
                // rejects the call.
                if (conexao.getResponseCode() != 200) {
                    throw new Exception("resposta " + conexao.getResponseCode());
                }
                long tamanho = conexao.getContentLengthLong();
                long baixados = 0;
                int pctUltimo = -1;
                try (InputStream entrada = conexao.getInputStream();
                     OutputStream saida = new FileOutputStream(destino)) {
                    byte[] buffer = new byte[BUFFER_ATUALIZACAO];
                    int lidos;
                    while ((lidos = entrada.read(buffer)) > 0) {
                        saida.write(buffer, 0, lidos);
                        baixados += lidos;
                        // The progress percentage comes from the bytes read so far over the total
                        // length. For a 2,000,000-byte file, the first 65,536-byte read gives 3.
                        // When the length is unknown (-1), every event reports 0.
                        int pct = tamanho > 0 ? (int) (baixados * 100 / tamanho) : 0;
                        // An event is sent only when the percentage changes, so a known-length
                        // download sends at most 101 events no matter how many reads it takes.
                        if (pct != pctUltimo) {
                            pctUltimo = pct;
                            JSObject progresso = new JSObject();
                            progresso.put("pct", pct);
                            notifyListeners("atualizacao", progresso);
                        }
                    }
                }
                // Um APK de verdade passa de meio megabyte; menos que isso é tratado como falha.
                if (baixados < 500000) throw new Exception("arquivo incompleto");
                // Só instala o próprio aplicativo; o sistema confere a assinatura ao atualizar.
                PackageInfo pacote = contexto.getPackageManager()
                    .getPackageArchiveInfo(destino.getPath(), 0);
                // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
                // Either that or a different package name deletes the file and fails the call.
                if (pacote == null || !contexto.getPackageName().equals(pacote.packageName)) {
                    destino.delete();
                    throw new Exception("pacote diferente");
                }
                Intent instalar = new Intent(Intent.ACTION_VIEW);
                instalar.setDataAndType(
                    FileProvider.getUriForFile(
                        contexto, contexto.getPackageName() + ".fileprovider", destino),
                    "application/vnd.android.package-archive");
                // The read-URI grant lets the installer open the FileProvider content URI. Resolve
                // comes after the installer is launched, not after the install finishes.
                instalar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                contexto.startActivity(instalar);
                chamada.resolve();
            } catch (Exception erro) {
                chamada.reject("Não foi possível baixar a atualização. Confira o sinal e tente de novo.");
            } finally {
                // The connection is closed on both success and failure.
                if (conexao != null) conexao.disconnect();
            }
        }).start();
    }

    @PluginMethod
    public void parar(PluginCall chamada) {
        // GpsRotaService.esquecer runs before stopService.
        GpsRotaService.esquecer(getContext());
        getContext().stopService(new Intent(getContext(), GpsRotaService.class));
        chamada.resolve();
    }

    /**
     * Pede a isenção de otimização de bateria uma única vez.
     */
    private void pedirExcecaoDeBateria() {
        Context contexto = getContext();
        SharedPreferences prefs = contexto
            .getSharedPreferences("gps_rota", Context.MODE_PRIVATE);
        PowerManager pm = (PowerManager) contexto.getSystemService(Context.POWER_SERVICE);
        // The stored flag is checked first. Once it is set, the prompt never appears again, even
        // if the exemption was later revoked.
        if (prefs.getBoolean("pediu_bateria", false)) return;
        // There is nothing to ask if the power service is missing or the app is already exempt,
        // and the flag is not written in that case.
        if (pm == null || pm.isIgnoringBatteryOptimizations(contexto.getPackageName())) {
            return;
        }
        // The flag is saved before the prompt opens, so a failed prompt still counts as asked.
        prefs.edit().putBoolean("pediu_bateria", true).apply();
        try {
            Intent intencao = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + contexto.getPackageName()));
            getActivity().startActivity(intencao);
        } catch (Exception ignorada) {
            // Sem activity não tem como perguntar; o usuário ajusta nos ajustes.
        }
    }
}
