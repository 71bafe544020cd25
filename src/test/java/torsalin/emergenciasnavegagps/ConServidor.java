package torsalin.emergenciasnavegagps;

import org.junit.After;
import org.junit.Before;

import servidor.ServidorEmergencias;

/** Base of the tests that go through the server stand-in: a new process, permissions granted, the stand-in running. */
public abstract class ConServidor {
    ServidorEmergencias servidor;

    @Before
    public void iniciaServidor() throws Exception {
        Pantallas.reinicia();
        Pantallas.concedePermisos();
        servidor = ServidorEmergencias.iniciar();
    }

    @After
    public void paraServidor() {
        if (servidor != null) servidor.parar();
    }
}
