/*
 * Validates emails, phone numbers, passwords and required text, each returning Check.Ok with a
 * normalised value or Check.Bad with one message. Emails are trimmed and lowercased, then checked
 * piece by piece: the whole address, then the part before the @, then the dot-separated labels
 * after it. Phone input is reduced to digits, matched to a dialling code from the country table,
 * and returned as the code plus the national number. passwordIssues gathers every password
 * problem, while newPassword reports only the first. The errorOrNull extension pulls the message
 * out of a Bad result.
 */
package africa.aquaops.tech.domain

// Client-side input checks that return a user-facing message for the first problem found.
object Rules {

    /**
     * Allows runs of permitted characters joined by single dots, so a leading, trailing or doubled
     * dot fails.
     */
    private val LOCAL = Regex("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*$", RegexOption.IGNORE_CASE)
    /**
     * Each label is 1 to 63 letters, digits or hyphens, and cannot start or end with a hyphen.
     */
    private val LABEL = Regex("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$", RegexOption.IGNORE_CASE)

    fun email(input: String): Check<String> {
        // The Ok value is this trimmed, lowercased form, not the raw input.
        val e = input.trim().lowercase()
        if (e.isEmpty()) return Check.Bad("Enter an email address")
        if (e.any { it.isWhitespace() }) return Check.Bad("An email address cannot have spaces")
        if (e.length > 254) return Check.Bad("That email address is too long")

        val at = e.indexOf('@')
        if (at == -1) return Check.Bad("An email address needs an @, like name@example.com")
        // indexOf and lastIndexOf differ only when the address has two or more @.
        if (at != e.lastIndexOf('@')) return Check.Bad("An email address has only one @")

        val local = e.substring(0, at)
        val domain = e.substring(at + 1)

        if (local.isEmpty()) return Check.Bad("Add the part before the @, like name@example.com")
        if (local.length > 64 || !LOCAL.matches(local))
            return Check.Bad("The part before the @ has a character an email address cannot have")

        if (domain.isEmpty()) return Check.Bad("Add the part after the @, like name@example.com")
        // split keeps empty pieces, so "a..com" or a trailing dot yields an empty label that LABEL
        // rejects.
        val labels = domain.split('.')
        if (labels.size < 2) return Check.Bad("The part after the @ needs a dot, like example.com")
        if (labels.any { !LABEL.matches(it) })
            return Check.Bad("The part after the @ is not a valid website name")
        // The last label must be letters only, so "example.c0m" and "example.c" both fail.
        if (!Regex("^[a-z]{2,}$").matches(labels.last()))
            return Check.Bad("The ending (like .com) must be at least two letters")

        return Check.Ok(e)
    }

    // Dialling code with its leading '+', the pattern for the national part, and a sample number.
    private class Country(
        val code: String,
        val name: String,
        val national: Regex,
        val example: String,
    )

    /**
     * National patterns exclude the leading trunk 0, which phone strips before matching.
     */
    private val COUNTRIES: List<Country> = listOf(
        Country("+234", "Nigeria", Regex("^(?:[789][01]\\d{8}|[1-6]\\d{7})$"), "803 555 0100"),
        Country("+233", "Ghana", Regex("^[235]\\d{8}$"), "24 123 4567"),
        Country("+254", "Kenya", Regex("^[17]\\d{8}$"), "712 345 678"),
        Country("+27", "South Africa", Regex("^[1-9]\\d{8}$"), "82 123 4567"),
        Country("+44", "United Kingdom", Regex("^[1-9]\\d{9}$"), "7400 123456"),
        Country("+1", "United States and Canada", Regex("^[2-9]\\d{9}$"), "415 555 0132"),
    )

    // Longest codes are tried first so a longer code wins over a shorter prefix.
    private fun countryOf(digits: String): Country? =
        COUNTRIES.sortedByDescending { it.code.length }
            .firstOrNull { digits.startsWith(it.code.substring(1)) }

    fun phone(input: String, defaultCode: String = "+234"): Check<String> {
        val raw = input.trim()
        if (raw.isEmpty()) return Check.Bad("Enter a phone number")
        // Brackets, dots and hyphens are also accepted here and are dropped along with the spaces
        // below.
        if (raw.any { !it.isDigit() && it !in " +().-" })
            return Check.Bad("A phone number has only digits, spaces and +")

        var digits = raw.filter { it.isDigit() }
        var explicit = false
        when {
            raw.startsWith("+") -> explicit = true
            // A leading "00" is treated like '+', so "00234..." is read as explicitly
            // international.
            digits.startsWith("00") -> {
                digits = digits.substring(2)
                explicit = true
            }
        }

        // If defaultCode is not in the table, fallback is null and non-international input ends in
        // the "Start with the country code" message.
        val fallback = COUNTRIES.firstOrNull { it.code == defaultCode }
        val defaultDigits = defaultCode.filter { it.isDigit() }

        val country: Country?
        var national: String
        if (explicit) {
            country = countryOf(digits)
            // The code length minus one skips the digits without the '+'. For example, "+234 0803
            // 555 0100" gives "23408035550100", then "08035550100", then "8035550100" once the 0
            // is stripped.
            national = if (country != null) digits.substring(country.code.length - 1) else digits
            if (country != null && national.startsWith("0")) national = national.substring(1)
        } else if (digits.startsWith("0")) {
            country = fallback
            national = digits.substring(1)
        } else if (digits.startsWith(defaultDigits) && digits.length > defaultDigits.length + 6) {
            country = fallback
            national = digits.substring(defaultDigits.length)
            if (national.startsWith("0")) national = national.substring(1)
        } else {
            country = fallback
            national = digits
        }

        // A matched country gives "+code" plus the national digits. An explicit number with no
        // known code falls to the generic check.
        return if (country != null) {
            if (!country.national.matches(national)) {
                val hint = if (country.code == "+234")
                    " A Nigerian mobile number has 10 digits after +234, for example 803 555 0100."
                else " For example ${country.example}."
                return Check.Bad("That is not a valid ${country.name} number.$hint")
            }
            Check.Ok("${country.code}$national")
        } else if (explicit) {
            // Accepts 8 to 15 digits that do not start with 0.
            if (!Regex("^[1-9]\\d{7,14}$").matches(digits))
                return Check.Bad("That is not a valid international number")
            Check.Ok("+$digits")
        } else {
            Check.Bad("Start with the country code, for example $defaultCode")
        }
    }

    /**
     * Entries are lowercase and compared against the lowercased password.
     */
    private val COMMON: Set<String> = (
        "password password1 password12 password123 password1234 passw0rd p@ssw0rd p@ssword" +
        " 12345678 123456789 1234567890 12345678910 11111111 00000000 87654321" +
        " qwerty123 qwertyuiop qwerty12 qwerty1234 1q2w3e4r 1q2w3e4r5t abc12345 abcd1234" +
        " abcdefgh iloveyou iloveyou1 welcome1 welcome123 admin123 admin1234 administrator" +
        " letmein123 changeme changeme1 monkey123 dragon123 football1 baseball1" +
        " sunshine1 princess1 trustno1 whatever1 master123 login123" +
        " aquaops aquaops1 aquaops123 water123 nigeria1 nigeria123 lagos123 abuja123" +
        " welcome12 test1234 testing123 default123 passwort1 azerty123 zxcvbnm123" +
        " asdfghjkl asdfghjkl1 qazwsx123 000000000 999999999 letmein1 secret123" +
        " temp1234 temporary1"
    ).split(" ").toSet()

    /**
     * A password of 6 or more characters fails when it is a substring of one of these runs, for
     * example "345678" or "sdfghj".
     */
    private val SEQUENCES = listOf(
        "0123456789", "9876543210", "abcdefghijklmnopqrstuvwxyz",
        "zyxwvutsrqponmlkjihgfedcba", "qwertyuiop", "asdfghjkl", "zxcvbnm",
    )

    // Undoes common character substitutions so "p@55w0rd"-style variants match the list.
    private fun unleet(s: String) = s
        .replace('@', 'a').replace('0', 'o').replace('1', 'l').replace('3', 'e')
        .replace('$', 's').replace('5', 's').replace('7', 't')

    fun passwordIssues(
        password: String,
        email: String? = null,
        name: String? = null,
        minLength: Int = 8,
    ): List<String> {
        // Every problem is collected in order. newPassword shows only the first.
        val issues = mutableListOf<String>()
        val lower = password.lowercase()

        if (password.length < minLength)
            issues += "Use at least $minLength characters"
        if (password.length > 128)
            issues += "Use 128 characters or fewer"

        // Only ASCII letters count, so accented letters do not satisfy this.
        val hasLetter = password.any { it in 'A'..'Z' || it in 'a'..'z' }
        val hasDigit = password.any { it.isDigit() }
        if (!hasLetter || !hasDigit)
            issues += "Include at least one letter and one number"
        // Because of the else-if, a common password reports only the common-password message,
        // never the sequence one as well.
        if (password.length >= 4 && (lower in COMMON || unleet(lower) in COMMON)) {
            issues += "That password is too common. Choose something harder to guess"
        } else if (password.matches(Regex("^(.)\\1+$")) ||
            (lower.length >= 6 && SEQUENCES.any { lower in it })) {
            issues += "Avoid repeated characters and simple sequences like 12345678 or qwerty"
        }

        // A null email gives an empty local part, which the length check skips.
        val local = email.orEmpty().substringBefore('@').lowercase()
        if (local.length >= 4 && lower.contains(local))
            issues += "Do not use your email address in your password"
        // Name parts shorter than 4 characters are ignored, and the break adds the message at most
        // once.
        for (part in name.orEmpty().lowercase().split(Regex("\\s+"))) {
            if (part.length >= 4 && lower.contains(part)) {
                issues += "Do not use your name in your password"
                break
            }
        }

        return issues
    }

    /**
     * Uses passwordIssues' default minimum length of 8.
     */
    fun newPassword(password: String, email: String? = null, name: String? = null): Check<String> {
        val first = passwordIssues(password, email, name).firstOrNull()
        return if (first != null) Check.Bad(first) else Check.Ok(password)
    }

    /**
     * The blank check runs first, and the Ok value comes back trimmed.
     */
    fun required(value: String, what: String): Check<String> =
        if (value.isBlank()) Check.Bad("Enter $what") else Check.Ok(value.trim())
}

/**
 * Null for Check.Ok, and the message for Check.Bad.
 */
val <T> Check<out T>.errorOrNull: String?
    get() = (this as? Check.Bad)?.message
