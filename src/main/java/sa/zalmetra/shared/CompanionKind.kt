/*
 * Describes two companion kinds, each with a fixed code and title. The heading and description
 * getters pass an Arabic text and an English text to companionText on every read, so their results
 * are never cached.
 */
package sa.zalmetra.shared

enum class CompanionKind(
    val code: String,
    val title: String
) {
    MENU("menu", "SMCO Menu"),
    DISPLAY("display", "SMCO Display");

    /**
     * Both when blocks cover every constant, so adding a constant means adding a branch here.
     */
    val heading: String
        get() = when (this) {
            MENU -> companionText("منيو يليق بتجربة عميلك", "A menu your customers will enjoy")
            DISPLAY -> companionText("كل طلب، واضح وفي وقته", "Every order, clearly in view")
        }

    val description: String
        get() = when (this) {
            MENU -> companionText(
                "اعرض أصنافك بصورها، وسهّل الطلب على العميل وفريق العمل.",
                "Present your products beautifully and make ordering easier for customers and staff."
            )
            DISPLAY -> companionText(
                "اعرض حالات الطلبات بوضوح، واجعل الاستلام أسهل لعميلك.",
                "Show order progress clearly and make collection easier for your customers."
            )
        }
}
