// Stand-in for a camera library's observer entry, owned by the object that registered it.
package observers

class ObserverEntry(val owner: Any)
