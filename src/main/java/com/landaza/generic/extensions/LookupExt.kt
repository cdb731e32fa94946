package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/**
 * Points the lookup at the DNS servers of the device's active network, over TCP: on Android 8 and later
 * dnsjava cannot find them by itself. Where the network reports none, the lookup keeps its resolver.
 */
fun Lookup.prepare(context: Context) {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val servers = cm.getLinkProperties(cm.activeNetwork)?.dnsServers.orEmpty()
    if (servers.isNotEmpty())
        setResolver(ExtendedResolver(servers.map { SimpleResolver(it).apply { setTCP(true) } }))
}
