package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.command;

import com.ddtek.portal.api.Caller;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config.RequestPaths;
import org.json.JSONObject;

import java.sql.Driver;
import java.sql.DriverManager;

/**
 * The driver's command line. Without arguments it prints the driver's name and version;
 * "-ui [port [timeoutSeconds]]" serves the configuration UI on the loopback address.
 */
public class CommandLauncher
{
    private final Class<? extends BaseDriver> driverClass;

    public CommandLauncher(Class<? extends BaseDriver> driverClass)
    {
        this.driverClass = driverClass;
    }

    public void run(String[] args)
    {
        try {
            BaseDriver driver = registeredDriver();
            if (args.length > 0 && args[0].equalsIgnoreCase("-ui")) {
                int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
                int timeout = args.length > 2 ? Integer.parseInt(args[2]) : 600;
                RequestPaths server = new RequestPaths(driver, Caller.JDBC, new JSONObject(), port, timeout);
                System.out.println("http://localhost:" + server.getPort() + "/");
                server.serve();
            } else {
                System.out.println(driver.getDriverFullName() + " " + driver.getDriverVersion());
            }
        } catch (Exception e) {
            System.err.println(e);
            System.exit(1);
        }
    }

    /** Loading the class registers it; the registered instance is returned. */
    private BaseDriver registeredDriver() throws Exception
    {
        Class.forName(driverClass.getName(), true, driverClass.getClassLoader());
        for (Driver d : java.util.Collections.list(DriverManager.getDrivers())) {
            if (driverClass.isInstance(d)) return (BaseDriver) d;
        }
        return driverClass.getDeclaredConstructor().newInstance();
    }
}
