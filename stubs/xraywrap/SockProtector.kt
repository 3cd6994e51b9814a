// Stand-in for the proxy core binding's SockProtector (outside code, not served by any registry).
package xraywrap

interface SockProtector {
    fun protect(fd: Long): Boolean
}
