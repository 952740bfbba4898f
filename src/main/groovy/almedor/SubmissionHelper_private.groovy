/*
 * Checks a student's weekly exercise submission and prints whether it passes. It warns if the
 * username is not registered, rejects a week outside a fixed list, appends a CSV row to the shared
 * log through LogFile, and then runs a check specific to that week. The solution closure gets a
 * string: "metamodel" or "model" for week_16, or an input file path for weeks 18 and 19. Weeks 17
 * and 19 also read JUnit XML reports from the build directory. Each failure prints a message and
 * returns early, and on success a line from WeekSolutions for that week is printed.
 */
package almedor

import emf.EmfLoader
import java.time.ZonedDateTime
import org.eclipse.emf.ecore.EPackage

class SubmissionHelper_private {
	/**
	 * Relative path, so it resolves against the working directory; both check_solution and main
	 * read and write this same log.
	 */
	public static final String FILE_PATH = "almedor/solutions.dat"
	
	/**
	 * Only week_16 to week_19 have a case in the switch below, so week_12, week_13 and week_14 are
	 * logged and then end with no check and no message.
	 */
	static weekList = ["week_12", "week_13", "week_14", "week_16", "week_17", "week_18", "week_19"]
	
	public static void check_solution(String username, String week, Closure solution) {
		//check username registration
		def logData = ""
		// The lookup uses the lowercased username, so "ABC12" is found if the set holds "abc12";
		// an unregistered name only warns and execution continues.
		if (!WeekSolutions.studentSet.contains(username.toLowerCase())){
			println """
WARNING: student with username '${username.toLowerCase()}' not registered. 
This may be because either the username contains an error or because you registered late. 
* In the first case, please fix the error. 
* In the second case, please let the module convenor know about this and ignore this warning for now.
"""
		}		
		
		//check week input
		if (!weekList.contains(week)){
			// Returning here happens before the log is loaded, so a bad week leaves no log entry.
			println """Second argument, week '$week', is not correct.
The signature of the method is SubmissionHelper.check_solution(username, week, solution),
where: 
* 'username' is your University username; 
* 'week' is a value from this list $weekList;
* 'solution' is a closure implementing your solution."""
			return
		}
		
		//load logData
		logData = LogFile.load(FILE_PATH)
		
		//adding entry to logData CSV file
		if (logData==""){
			// An empty load result is treated as a new log and gets the header row first; the row
			// stores the username as typed, not lowercased.
			logData = "username, timestamp, loggedUser, hostName, hostAddress\n${username}, ${ZonedDateTime.now()}, ${LogFile.getLoggedUsername()}, ${LogFile.getHostName()}, ${LogFile.getHostAddress()}\n"
		} else {
			logData += "${username}, ${ZonedDateTime.now()}, ${LogFile.getLoggedUsername()}, ${LogFile.getHostName()}, ${LogFile.getHostAddress()}\n"
		}
		// The log is saved before the closure runs, so every attempt with a valid week is recorded
		// even if the check later fails or throws.
		LogFile.save(FILE_PATH, logData)
		
		//executing the closure
		switch (week){

			case "week_16":
				def emfLoader = new EmfLoader ()
				// Only the first root object of the loaded resource is examined, and it must be an
				// EPackage for the assignment below to succeed.
				def mmR = emfLoader.loadMetamodel(solution.call("metamodel"))
				EPackage pk = mmR.contents.get(0)
				def contents = pk.EClassifiers
				if (contents == null || contents.size()==0) {
					println("Error: the metamodel does not contain any class")
					return
				}
				// Only the exact names "Category" or "category" match; "CATEGORY" would be
				// reported as missing.
				def category = contents.find{it.name=="Category" || it.name=="category"}
				if (category == null) {
					println("Error: the class 'Category' could not be found in the metamodel")
					return
				}
	
				def modelR = emfLoader.loadModel(solution.call("model"), true)
				contents = modelR.contents
				if (contents == null || contents.size()==0) {
					println("Error: the model (metamodel instance) does not contain any class instance")
					return
				}
				// In the model, objects are matched by the name of their EClass, and only the
				// top-level contents are searched, not nested objects.
				category = contents.find{it.eClass.name=="Category" || it.eClass.name=="category"}
				if (category == null) {
					println("Error: an instance of 'Category' with the name '${username}' could not be found")
					return
				}
				println("Solution is correct")
				// Each week's success path ends the same way: WeekSolutions picks a line from its
				// entry for this week.
				println(WeekSolutions.getRandomElementFrom1000List(WeekSolutions.solutionMap[week]))
				break
// ==============
			case "week_17":
				// This report exists only after the tests have been run through the build, so a
				// run from another working directory also ends here.
				def testFile = new File("build/test-results/test/TEST-co7217.xtext.entity.tests.CO7217_EntityDSLParsingTest.xml")
				if (!testFile.exists()) {
					println("ERROR: the test cases have not been executed")
					return
				}
				def testsuite = new XmlSlurper().parseText(testFile.text)
				// The root testsuite element must report "0" for skipped, failures and errors; any
				// other value stops the check.
				if (testsuite.@skipped!="0" || testsuite.@failures!="0" || testsuite.@errors!="0") {
					println("ERROR: some test cases did not execute correctly. Please check that all test cases go green with 'Run As > JUnit'")
					return
				}
				println("Solution is correct")
				println(WeekSolutions.getRandomElementFrom1000List(WeekSolutions.solutionMap[week]))
				break

// ==============
			case "week_18":
				def inputPath1 = "src/main/resources/mu6/example1.domain"
				// The closure gets the input path and must return the generated text; a null
				// result stops before any comparison.
				def output1 = solution.call(inputPath1)
				if (null==output1) {
					println("Error when processing 'example 1': the model compiler returned null.")
					return
				}
				//trimming and removing '\n' and '\t' --from this point on, compare Strings is enough.
				def output1_trimmed = output1.replaceAll("[\\s\\n\\t]","").toLowerCase()
				def solution1 = (new File("src/main/resources/mu6/solution1.domain")).text
				def solution1_trimmed = solution1.replaceAll("[\\s\\n\\t]","").toLowerCase()
				if (output1_trimmed != solution1_trimmed) {
					// The untrimmed texts are printed so the student sees the layout of both
					// versions.
					println("Error when processing 'example 1': the returned text was\n\n${output1}\n\nbut the following text was expected\n\n${solution1}\n")
					return
				}

				// The second example runs only if the first one matched.
				def inputPath2 = "src/main/resources/mu6/example2.domain"
				def output2 = solution.call(inputPath2)
				if (null==output2) {
					println("Error when processing 'example 2': the model compiler returned null.")
					return
				}
				//trimming and removing '\n' and '\t' --from this point on, compare Strings is enough.
				def output2_trimmed = output2.replaceAll("[\\s\\n\\t]","").toLowerCase()
				def solution2 = (new File("src/main/resources/mu6/solution2.domain")).text
				def solution2_trimmed = solution2.replaceAll("[\\s\\n\\t]","").toLowerCase()
				if (output2_trimmed != solution2_trimmed) {
					println("Error when processing 'example 2': the returned text was\n\n${output2}\n\nbut the following text was expected\n\n${solution2}\n")
					return
				}

				println("Solution is correct")
				println(WeekSolutions.getRandomElementFrom1000List(WeekSolutions.solutionMap[week]))
				break
// ==============
			case "week_19":
				//Checks that all the test cases executed correctly.
				def testFile = new File("build/test-results/test/TEST-co7217.dsl.ucd.tests.UseCaseDSLParsingTest.xml")
				if (!testFile.exists()) {
					println("ERROR: the test cases have not been executed")
					return
				}
				// Here the tests must pass before either example is compiled and compared.
				def testsuite = new XmlSlurper().parseText(testFile.text)
				if (testsuite.@skipped!="0" || testsuite.@failures!="0" || testsuite.@errors!="0") {
					println("ERROR: some test cases did not execute correctly. Please check that all test cases go green with 'Run As > JUnit'")
					return
				}

				//Example 1 using the plantuml format -- data in plain text.
				def inputPath1 = "src/main/resources/example1.ucd"
				def output1 = solution.call(inputPath1)
				if (output1==null) {
					println("Error when processing 'example 1': the model compiler returned null.")
					return
				}
				//trimming and removing '\n' and '\t' --from this point on, compare Strings is enough.
				def output1_trimmed = output1.replaceAll("[\\s\\n\\t]","").toLowerCase()
				// The expected PlantUML text is compared using the same whitespace-free, lowercase
				// normalisation as week_18.
				def solution1 = (new File("src/main/resources/example1_ucd_output.plantuml")).text
				def solution1_trimmed = solution1.replaceAll("[\\s\\n\\t]","").toLowerCase()
				if (output1_trimmed != solution1_trimmed) {
					println("Error when processing 'example 1': the returned text was\n\n${output1}\n\nbut the following text was expected\n\n${solution1}\n")
					return
				}

				//Example 2 using the plantuml format -- data in plain text.
				def inputPath2 = "src/main/resources/example2.ucd"
				def output2 = solution.call(inputPath2)
				if (output2 == null) {
					println("Error when processing 'example 2': the model compiler returned null.")
					return
				}
				//trimming and removing '\n' and '\t' --from this point on, compare Strings is enough.
				def output2_trimmed = output2.replaceAll("[\\s\\n\\t]","").toLowerCase()
				def solution2 = (new File("src/main/resources/example2_ucd_output.plantuml")).text
				def solution2_trimmed = solution2.replaceAll("[\\s\\n\\t]","").toLowerCase()
				if (output2_trimmed != solution2_trimmed) {
					println("Error when processing 'example 2': the returned text was\n\n${output2}\n\nbut the following text was expected\n\n${solution2}\n")
					return
				}

				println("Solution is correct")
				println(WeekSolutions.getRandomElementFrom1000List(WeekSolutions.solutionMap[week]))
				break

		}
	}
	
	//only for testing purposes.
	public static void main(String... args) {
		def solution = { a, b ->
			return a+b
		}
		// "week_1" and "week" are not in weekList, so these calls print the usage message and
		// return before logging; the closure is never called.
		SubmissionHelper.check_solution("user001", "week_1", solution)
		SubmissionHelper.check_solution("user002", "week_1", solution)
		SubmissionHelper.check_solution("user002", "week", solution)
		// Writes the log held at FILE_PATH to a second file named FILE_PATH plus ".csv".
		LogFile.fromEncryptedLogToCsvFile(FILE_PATH, FILE_PATH+".csv")
	}
}
