// Stand-in for Gmail's SMTP server (smtp.gmail.com:465, implicit TLS, AUTH LOGIN), which can't be
// had here: GreenMail, a served SMTP test server, with the stand-ins' certificate, that accepts
// mail only from the one account it is given and keeps what it receives for a run or test to read.
package stubs

import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup

object MailStandIn {
    fun start(account: String, appPassword: String): GreenMail {
        System.setProperty("greenmail.tls.keystore.file", System.getProperty("stubs.keystore"))
        System.setProperty("greenmail.tls.keystore.password", "changeit")
        return GreenMail(ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS))
            .withConfiguration(GreenMailConfiguration.aConfig().withUser(account, account, appPassword))
            .also { it.start() }
    }
}
