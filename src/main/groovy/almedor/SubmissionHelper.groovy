/*
 * Forwards a user name, a week label and a solution closure to SubmissionHelper_private for
 * checking; main runs sample checks, then writes the log as CSV.
 */
package almedor

class SubmissionHelper {

    public final static String FILE_PATH = "almedor/solutions.dat"
    static weekList = ["week_12", "week_13", "week_14", "week_16", "week_17", "week_18", "week_19"]

    static void check_solution(String username, String week, Closure solution) { SubmissionHelper_private.check_solution(username, week, solution) }

    static void main(String... args) {
	def solution = { a,b -> a+b}

	SubmissionHelper.check_solution("user001", "week_1", solution)
	SubmissionHelper.check_solution("user002", "week_1", solution)
	SubmissionHelper.check_solution("user002", "week",   solution)

	// The CSV goes beside the source log, at its path with ".csv" appended.
	LogFile.fromEncryptedLogToCsvFile(FILE_PATH, FILE_PATH + ".csv")

    }

}
