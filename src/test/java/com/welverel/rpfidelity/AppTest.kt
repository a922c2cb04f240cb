/*
 * Runs the real activity under Robolectric and drives it through Compose semantics. AppTest holds
 * the helpers: start launches MainActivity and keeps the scenario, which is closed after each
 * test, and text and click helpers find nodes by their text. Seed helpers write a client, with an
 * optional refuelling, straight into the database before the UI logs in. StartTest checks that a
 * login persists, so that after closing the activity the next launch opens on the dashboard.
 */
package com.welverel.rpfidelity

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties.Selected
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welverel.rpfidelity.data.RpDatabase
import org.junit.*
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so the helper opens only in tests that seed data.
     */
    val db by lazy { RpDatabase(app) }
    lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Drawer entries define the Selected semantics key and buttons do not, which is how the
     * helpers tell an entry from a button with the same text.
     */
    private val drawerItem = SemanticsMatcher.keyIsDefined(Selected)

    // lifecycle keeps its first Application in a static factory; Robolectric makes one per test.
    @Before
    fun forgetIt() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run {
        isAccessible = true
        set(null, null)
    }

    /**
     * Every test must call start, since scenario is lateinit.
     */
    @After
    fun close() = scenario.close()

    fun start() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * With shown, keeps only nodes whose right edge lies inside the root, which leaves out nodes
     * placed entirely to its left, such as a closed drawer's.
     */
    fun texts(shown: Boolean = false) = compose.onAllNodes(SemanticsMatcher.keyIsDefined(Text)).fetchSemanticsNodes()
        .filter { !shown || it.boundsInRoot.right > 0 }.flatMap { it.config[Text] }.map { "$it" }

    /**
     * Asserts that each text appears among all texts, hidden ones included.
     */
    fun see(vararg texts: String) = texts.forEach { assertTrue("$it in ${texts()}", it in texts()) }

    /**
     * Excludes drawer entries, so a label such as Dashboard hits the screen's own control.
     */
    fun click(text: String) = compose.onNode(hasText(text) and !drawerItem).performScrollTo().performClick()

    fun icon(name: String) = compose.onNodeWithContentDescription(name).performClick()

    fun drawer(item: String) {
        icon("Menu")
        compose.onNode(hasText(item) and drawerItem).performScrollTo().performClick()
    }

    /**
     * Arguments alternate a field label and the text to put in it.
     */
    fun type(vararg fields: String) = fields.toList().chunked(2).forEach { (label, text) ->
        compose.onNodeWithText(label).performTextReplacement(text)
    }

    fun login(email: String, password: String) {
        type("Email", email, "Password", password)
        click("Accedi")
    }

    /**
     * Registers a fresh client and, given an amount, adds one 20-litre refuelling worth importo,
     * so 150.0 gives 150 points.
     */
    fun mario(importo: Double = 0.0) = db.register("Mario Rossi", "mario@example.com", "pw", "333")!!.also {
        if (importo > 0) db.registraRifornimento(it.id, 20.0, importo)
    }

    /**
     * Seeds the client before start, so the UI finds it.
     */
    fun cliente(importo: Double = 0.0) = mario(importo).also {
        start()
        login("mario@example.com", "pw")
    }

    fun admin() {
        start()
        login("admin@example.com", "admin")
    }
}

/** The README's start command runs this class. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test
    fun opensOnLoginThenOnTheSavedSession() {
        // Renders the first screen to target/start.png before any assertion.
        val first = start().onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        println(texts(true).joinToString("\n"))
        see("Accedi")
        login("admin@example.com", "admin")
        // Closing and relaunching checks that the id saved at login brings the user straight back.
        first.close()
        start()
        see("Ciao, Amministratore")
    }
}
