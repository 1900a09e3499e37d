// Stand-in for the mini-program pay SDK that no registry serves: its result listener.
package u1d9c.u1d53.u1897.u1897

interface u1897 {
    fun ᢗ(errCode: String?, message: String?)
}
