package com.branotec.motorista;

import com.branotec.motorista.stubs.GpsFalso;
import com.branotec.motorista.stubs.Ponte;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsFalso.class)
public class GpsRotaPluginTest {

    private Ponte ponte;

    @Before
    public void abrir() {
        ponte = new Ponte();
    }

    @Test
    public void telaSobeComGpsRotaNaPonte() {
        assertNotNull(ponte.atividade.getBridge().getPlugin("GpsRota"));
    }

    @Test
    public void versaoDoManifesto() throws Exception {
        JSONObject r = ponte.chamar("versao", "{}");
        assertEquals(1, r.getJSONObject("data").getLong("codigo"));
        assertEquals("1.0", r.getJSONObject("data").getString("nome"));
    }
}
