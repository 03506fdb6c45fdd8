package com.obdaren.app.net

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * Cliente HTTP com DNS-over-HTTPS (Cloudflare 1.1.1.1), com bootstrap hosts por IP
 * (Cloudflare e Google).
 *
 * Fallback: se o DoH tiver qualquer falha, caímos para o DNS do sistema (Dns.SYSTEM);
 * se este também falhar, a resolução retorna lista vazia.
 */
object DohHttp {
    /** Cliente compartilhado, criado sob demanda. */
    val client: OkHttpClient by lazy { build() }

    /**
     * The inner client only carries the DoH queries, and its tighter timeouts cap a stalled lookup
     * at 15 s so the fallback below can still run.
     */
    private fun build(): OkHttpClient {
        val base = OkHttpClient.Builder()
            .callTimeout(15, TimeUnit.SECONDS)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

        // Bootstrap hosts are IP literals, so reaching the resolver needs no DNS lookup of its
        // own. With includeIPv6(false), only IPv4 addresses are returned.
        val dohDns = DnsOverHttps.Builder()
            .client(base)
            .url("https://1.1.1.1/dns-query".toHttpUrl())
            .bootstrapDnsHosts(
                InetAddress.getByName("1.1.1.1"),
                InetAddress.getByName("1.0.0.1"),
                InetAddress.getByName("8.8.8.8"),
                InetAddress.getByName("8.8.4.4")
            )
            .includeIPv6(false)
            .build()

        // Wrapper que cai pro Dns.SYSTEM se a chamada DoH falhar
        val fallbackDns = object : Dns {
            // Catching Throwable sends any DoH error to the system resolver. If both fail, the
            // empty list makes OkHttp fail the connection as an unknown host.
            override fun lookup(hostname: String): List<InetAddress> = try {
                dohDns.lookup(hostname)
            } catch (e: Throwable) {
                try { Dns.SYSTEM.lookup(hostname) } catch (e1: Throwable) { emptyList<InetAddress>() }
            }
        }

        // pingInterval only affects HTTP/2 and WebSocket connections.
        return OkHttpClient.Builder()
            .dns(fallbackDns)
            .pingInterval(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }
}
