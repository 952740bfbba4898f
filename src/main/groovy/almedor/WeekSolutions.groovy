/*
 * Holds the registered usernames and, for each week that has a check, the 1000 confirmation lines
 * of which one is printed after a correct solution.
 */
package almedor

class WeekSolutions {

    static Set<String> studentSet = ["user001", "user002"] as Set

    static Map<String, List<String>> solutionMap = ["week_16", "week_17", "week_18", "week_19"].collectEntries { week ->
        [(week): (1..1000).collect { "Confirmation ${week}-${it}: your solution for ${week} has been recorded as correct." as String }]
    }

    static String getRandomElementFrom1000List(List<String> list) { list[new Random().nextInt(list.size())] }

}
