/*
 * Exposes the call name of the first virtual network from the transport service as LiveData. On
 * first use of the object, init loads that network into currentNetwork and maps it through
 * CallNameMapper. Any later value set on getCurrentNetwork() therefore reaches callNameLiveData
 * observers. With no networks, or with a network that has no call name, the name is empty.
 */
package com.zalrebex.zangi.core.utils

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.http.VirtualNetwork

object CallNameHolder {
    val callNameLiveData: LiveData<String>
    private var currentNetwork: MutableLiveData<VirtualNetwork>? = null

    @JvmStatic fun getCallName(): LiveData<String> {
        return callNameLiveData
    }

    private fun loadCurrentNetwork() {
        val networks = ZangiEngine.getInstance().transportService.getVirtualNetworks()
        val network = if (!networks.isNullOrEmpty()) networks[0] else null
        // Given at construction, so the first use may come from the engine's thread (an incoming call).
        currentNetwork = MutableLiveData(network)
    }

    @JvmStatic fun getCurrentNetwork(): MutableLiveData<VirtualNetwork> {
        // init assigns currentNetwork before any caller can reach this method, so afterwards this
        // branch is not taken.
        if (currentNetwork == null) {
            loadCurrentNetwork()
        }
        return currentNetwork!!
    }

    init {
        callNameLiveData = Transformations.map(getCurrentNetwork(), CallNameMapper)
    }

    private object CallNameMapper : Function<VirtualNetwork, String> {
        override fun apply(network: VirtualNetwork?): String {
            return network?.callName ?: ""
        }
    }
}
