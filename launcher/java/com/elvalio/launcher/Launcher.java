package com.elvalio.launcher;

import android.content.Context;

import com.elvalio.itelmobiledialer.dialer.ShadowChildActivity;
import com.elvalio.itelmobiledialer.dialer.ShadowSdkSandboxActivityAuthority;
import com.elvalio.stubs.OperatorServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the program: the operator stand-in on free loopback ports, then the app on Robolectric's
 * host part only (see {@link Host}), launched as the phone's launcher does it. The app's
 * provisioning_server and money_server settings are pointed at the stand-in. Screens are saved in target/screens.
 * Argument: how many seconds to run (default 20).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowChildActivity.class,
        ShadowChildActivity.Group.class})
public class Launcher {

    public static void main(String[] args) throws Exception {
        // The test below runs in Robolectric's own class loader: it reads these, not this class's fields.
        System.setProperty("launcher.seconds", args.length > 0 ? args[0] : "20");
        OperatorServer server = new OperatorServer(0, 0).start();
        System.setProperty("launcher.provisioning", "http://localhost:" + server.getHttpPort());
        System.setProperty("launcher.money", "localhost:" + server.getMoneyPort());
        Result result = JUnitCore.runClasses(Launcher.class);
        server.stop();
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("provisioning_server", System.getProperty("launcher.provisioning"))
                .putString("money_server", System.getProperty("launcher.money")).commit();
        Device.addVideoParts();
        Host host = new Host(new File("target/screens"));
        host.launch();
        host.save();
        host.run(Long.parseLong(System.getProperty("launcher.seconds")) * 1000);
        host.save();
        host.stopAll();
    }
}
