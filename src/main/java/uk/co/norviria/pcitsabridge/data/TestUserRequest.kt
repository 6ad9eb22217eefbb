package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/** The services a sandbox test user is created with (Create Test User API). */
@Serializable
data class TestUserRequest(val serviceNames: List<String>)
