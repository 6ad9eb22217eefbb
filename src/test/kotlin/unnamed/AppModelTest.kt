package unnamed

import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class AppModelTest {
    @Test
    fun `the program starts with no account on Home`() = ProgramFixture().use { p ->
        assertEquals(listOf("Home"), p.model.availableNames.value)
        p.signIn(); Unit
    }
}
