package com.brarora.core;

import a.x;

import c.m;

import java.util.concurrent.TimeUnit;

public class ApiClient {
    public static m create() {
        // The logging interceptor is configured but not attached to the client
        a.b.a_2 logging = new a.b.a_2();
        logging.a(a.b.a_2.a_3.BODY);

        x.a_2 client = new x()
                .y()
                .a(null)
                .a(60L, TimeUnit.SECONDS)
                .b(60L, TimeUnit.SECONDS)
                .c(60L, TimeUnit.SECONDS);

        return new m.a_2()
                .a("http://api-host.example/Api/")
                .a(c.a.a.a_2.a())
                .a(client.a())
                .a();
    }
}
