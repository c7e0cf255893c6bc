/*
 * Maps each operating system family to its lowercase wire string.
 */
package fr.ixdevel.agentos.protocol

public enum class OsFamily(public override val wire: String) : WireEnum {
    WINDOWS("windows"),
    LINUX("linux"),
    MACOS("macos"),
    ANDROID("android"),
    IOS("ios"),
    OTHER("other"),
}
