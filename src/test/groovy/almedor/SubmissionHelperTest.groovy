/*
 * Drives SubmissionHelper.check_solution with the inputs each week expects and asserts on what it
 * prints and on the encrypted log it leaves behind. run captures everything printed during one
 * check as a string. Each test builds its own inputs: JUnit XML reports at fixed build paths, an
 * Ecore metamodel and XMI model in a temp directory, or closures that stand in for the student's
 * code. cleanUp runs after every test and removes the working directory's almedor folder, both
 * reports and the temp directory, so no state carries over between tests.
 */
package almedor

import org.junit.After
import org.junit.Test

import static org.junit.Assert.*

class SubmissionHelperTest {

    static final String REPORT_17 = "build/test-results/test/TEST-co7217.xtext.entity.tests.CO7217_EntityDSLParsingTest.xml"
    static final String REPORT_19 = "build/test-results/test/TEST-co7217.dsl.ucd.tests.UseCaseDSLParsingTest.xml"
    static final String PASSED = '<testsuite tests="3" skipped="0" failures="0" errors="0"/>'

    // A fresh temp directory is created per test instance, and cleanUp deletes it.
    File tmp = File.createTempDir()

    @After
    void cleanUp() {
        new File("almedor").deleteDir()
        new File(REPORT_17).delete()
        new File(REPORT_19).delete()
        tmp.deleteDir()
    }

    // The defaulted first parameter lets a two-argument call like run("week_15", {}) bind to week
    // and solution, with username "user001".
    static String run(String username = "user001", String week, Closure solution) {
        def out = new ByteArrayOutputStream()
        def saved = System.out
        // Autoflush is on, so every print reaches the buffer before it is read.
        System.out = new PrintStream(out, true)
        // The finally block restores the real System.out even if the check throws, so later tests
        // still print normally.
        try { SubmissionHelper.check_solution(username, week, solution) } finally { System.out = saved }
        out.toString()
    }

    static void report(String path, String xml) {
        new File(path).parentFile.mkdirs()
        new File(path).text = xml
    }

    @Test
    void mainEndsNormallyAndWritesTheCsvBesideTheLog() {
        SubmissionHelper.main()
        assertTrue(new File(SubmissionHelper.FILE_PATH + ".csv").exists())
    }

    @Test
    void onlyAnUnregisteredUsernameIsWarnedAbout() {
        // The warning names 'nobody42' in lower case, and "USER002" gets no warning, so the
        // registered-name lookup is expected to ignore letter case.
        assertTrue(run("Nobody42", "week_12", {}).contains("WARNING: student with username 'nobody42' not registered"))
        assertFalse(run("USER002", "week_12", {}).contains("WARNING"))
    }

    @Test
    void aWeekOutsideTheListPrintsTheUsageAndLogsNothing() {
        assertTrue(run("week_15", {}).contains("Second argument, week 'week_15', is not correct."))
        assertFalse(new File(SubmissionHelper.FILE_PATH).exists())
    }

    @Test
    void eachValidCheckAppendsAnEncryptedRowUnderOneHeader() {
        run("user001", "week_12", {})
        run("user002", "week_13", {})
        // ISO-8859-1 maps every byte to one character, so any ciphertext decodes, and the header
        // must not appear in plain text.
        def onDisk = new File(SubmissionHelper.FILE_PATH).getText("ISO-8859-1")
        assertFalse(onDisk.contains("username"))
        def rows = LogFile.load(SubmissionHelper.FILE_PATH).readLines()
        // One header plus one row per check: the header is written only once.
        assertEquals(3, rows.size())
        assertEquals("username, timestamp, loggedUser, hostName, hostAddress", rows[0])
        assertTrue(rows[1].startsWith("user001, ") && rows[2].startsWith("user002, "))
        LogFile.fromEncryptedLogToCsvFile(SubmissionHelper.FILE_PATH, SubmissionHelper.FILE_PATH + ".csv")
        assertEquals(rows, new File(SubmissionHelper.FILE_PATH + ".csv").readLines())
    }

    @Test
    void week16NeedsACategoryClassAndACategoryInstance() {
        def mm = new File(tmp, "shop.ecore")
        mm.text = '''<?xml version="1.0" encoding="UTF-8"?>
<ecore:EPackage xmi:version="2.0" xmlns:xmi="http://www.omg.org/XMI" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
    xmlns:ecore="http://www.eclipse.org/emf/2002/Ecore" name="shop" nsURI="http://shop" nsPrefix="shop">
  <eClassifiers xsi:type="ecore:EClass" name="Category"/>
</ecore:EPackage>'''
        def model = new File(tmp, "shop.xmi")
        model.text = '<?xml version="1.0" encoding="UTF-8"?>\n<shop:Category xmi:version="2.0" xmlns:xmi="http://www.omg.org/XMI" xmlns:shop="http://shop"/>'
        def paths = [metamodel: mm.path, model: model.path]
        // The closure is asked for "metamodel" and "model" and answers with the files written
        // above.
        assertTrue(run("week_16", { paths[it] }).contains("Solution is correct\nConfirmation week_16-"))

        // Renaming the only class to Product removes Category, so the same check must now fail.
        mm.text = mm.text.replace('"Category"', '"Product"')
        assertTrue(run("week_16", { paths[it] }).contains("Error: the class 'Category' could not be found in the metamodel"))
    }

    @Test
    void week17NeedsAReportWithAllTestsPassed() {
        // No report file exists yet, since cleanUp deleted it.
        assertTrue(run("week_17", {}).contains("ERROR: the test cases have not been executed"))
        report(REPORT_17, PASSED.replace('failures="0"', 'failures="1"'))
        assertTrue(run("week_17", {}).contains("ERROR: some test cases did not execute correctly."))
        report(REPORT_17, PASSED)
        assertTrue(run("week_17", {}).contains("Solution is correct\nConfirmation week_17-"))
    }

    @Test
    void week18ComparesTheGeneratedTextWithTheExpectedOne() {
        // The closure returns the upper-cased expected text and still passes, so the comparison is
        // expected to ignore case.
        assertTrue(run("week_18", { new File(it.replace("example", "solution")).text.toUpperCase() })
                .contains("Solution is correct\nConfirmation week_18-"))
        // Echoing the input back fails on the first example.
        assertTrue(run("week_18", { new File(it).text }).contains("Error when processing 'example 1': the returned text was"))
        assertTrue(run("week_18", { null }).contains("Error when processing 'example 1': the model compiler returned null."))
    }

    @Test
    void week19NeedsPassedTestsAndTheExpectedPlantUml() {
        report(REPORT_19, PASSED)
        // Maps each example's .ucd path to its expected PlantUML output file.
        def compiler = { new File(it.replace(".ucd", "_ucd_output.plantuml")).text }
        assertTrue(run("week_19", compiler).contains("Solution is correct\nConfirmation week_19-"))
        assertTrue(run("week_19", { new File(it).text }).contains("Error when processing 'example 1': the returned text was"))
    }
}
