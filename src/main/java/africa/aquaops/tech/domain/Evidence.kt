package africa.aquaops.tech.domain

import africa.aquaops.tech.data.EvidenceNeed
import africa.aquaops.tech.data.EvidenceRuleView

/**
 * The evidence rules: how many photos each category needs, how many there are, and what is
 * still missing.
 *
 * Labels are resolved by the caller: the rule only speaks in categories.
 */
object Evidence {
  /**
   * One view per need, in the order of the needs; a minimum of zero is always met.
   */
  fun rules(
    needs: List<EvidenceNeed>,
    have: (String) -> Int,
    label: (String) -> String,
  ): List<EvidenceRuleView> =
    needs.map { n ->
      val h = have(n.category)
      EvidenceRuleView(n.category, label(n.category), n.min, h, h >= n.min)
    }

  /** One readable row per shortfall, in the order of the rules. */
  fun problems(rules: List<EvidenceRuleView>): List<Problem> =
    rules.filter { !it.met }.map {
      // A need of 3 with 1 present reads "Add 2 more photos"; a shortfall of 1 reads "photo".
      Problem(
        "evidence.${it.category}",
        "Add ${it.need - it.have} more ${if (it.need - it.have == 1) "photo" else "photos"}" +
          " under \"${it.label}\"",
      )
    }

  /**
   * Whether evidence can be added at all. Needs `canCreate`; in `openStatuses` that is enough,
   * in `afterWorkStatuses` `canAmend` is needed too.
   */
  fun canAdd(
    status: String,
    openStatuses: List<String>,
    afterWorkStatuses: List<String>,
    canCreate: Boolean,
    canAmend: Boolean,
  ): Boolean =
    canCreate && (
      status in openStatuses ||
        (status in afterWorkStatuses && canAmend)
      )
}
