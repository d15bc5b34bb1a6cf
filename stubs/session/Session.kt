// Stand-in for a camera library's session request, its states, and a listener's registration.
package session

class SessionRequest

enum class SessionState { PENDING, CREATING, CREATED }

class Registration(val retained: Boolean)
