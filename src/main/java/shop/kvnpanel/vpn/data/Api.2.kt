package shop.kvnpanel.vpn.data

/**
 * ControlPlane sends requests through the tunnel port only for HTTPS to this host.
 */
const val BASE_URL = "https://service.example"
