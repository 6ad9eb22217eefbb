package unnamed

/** Session state that the API client keeps for itself; nothing is kept in it yet. */
class ClientState

typealias ApiSession = ClientState
typealias ClientSession = ClientState
