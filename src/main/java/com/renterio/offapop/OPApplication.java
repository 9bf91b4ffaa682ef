package com.renterio.offapop;

import android.app.Application;

import c.c.a.a.a.c.c_2;
import c.c.a.a.b.b.b_2;
import c.c.a.b.d_2;
import c.c.a.b.e_2;
import c.c.a.b.j.g;
import c.c.a.b.m.a_2;

public class OPApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // This configuration runs once per process, before any activity starts.
        e_2.b_2 config = new e_2.b_2(this);

        config.c(3);
        config.b();
        config.a(new c_2());
        // 2 * 1024 * 1024 is 2 MiB, and 50 * 1024 * 1024 is 50 MiB.
        config.a(new b_2(2 * 1024 * 1024));
        config.b(2 * 1024 * 1024);
        config.a(50 * 1024 * 1024);
        config.a(g.LIFO);

        config.a(new a_2(this, 15 * 1000, 20 * 1000));
        d_2.b().a(config.a());
    }
}
