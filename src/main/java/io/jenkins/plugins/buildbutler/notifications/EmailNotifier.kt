/*
 * Sends one HTML email over SMTP and reports success as a Boolean instead of throwing. sendEmail
 * first rejects a blank host or an empty recipient list. It then builds session properties from
 * the port, TLS flag and username, and creates a session with an authenticator only when a
 * username is given. Finally it composes the message and sends it, and any exception while
 * building or sending is logged and turned into false.
 */
package io.jenkins.plugins.buildbutler.notifications

import jakarta.mail.Authenticator
import jakarta.mail.Message
import jakarta.mail.PasswordAuthentication
import jakarta.mail.Session
import jakarta.mail.Transport
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage

import java.util.Properties
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Sends email notifications via SMTP using jakarta.mail.
 */
class EmailNotifier {

    companion object {
        private val LOGGER = Logger.getLogger(EmailNotifier::class.java.name)
    }

    /**
     * Sends an HTML-formatted email notification.
     *
     * @param smtpHost      SMTP server hostname
     * @param smtpPort      SMTP server port
     * @param smtpTls       Whether to use STARTTLS
     * @param smtpUsername  Username for authentication (blank = no auth)
     * @param smtpPassword  Password for authentication
     * @param fromAddress   Sender address
     * @param recipients    List of recipient addresses
     * @param subject       Email subject
     * @param htmlBody      Pre-rendered HTML body
     * @return true if the email was sent successfully
     */
    fun sendEmail(
        smtpHost: String,
        smtpPort: Int,
        smtpTls: Boolean,
        smtpUsername: String,
        smtpPassword: String,
        fromAddress: String,
        recipients: List<String>,
        subject: String,
        htmlBody: String
    ): Boolean {
        // Both guards return false without touching the network, so callers cannot tell them apart
        // from a failed send except by the log.
        if (smtpHost.isBlank()) {
            LOGGER.warning("[Build Butler Local] SMTP host is blank, skipping email")
            return false
        }
        if (recipients.isEmpty()) {
            LOGGER.warning("[Build Butler Local] No email recipients specified, skipping email")
            return false
        }

        return try {
            val props = Properties().apply {
                put("mail.smtp.host", smtpHost)
                put("mail.smtp.port", smtpPort.toString())
                // Values are milliseconds: 10 s to connect and 30 s for reads and writes, so a
                // silent server cannot block the caller indefinitely.
                put("mail.smtp.connectiontimeout", "10000")
                put("mail.smtp.timeout", "30000")
                put("mail.smtp.writetimeout", "30000")

                if (smtpTls) {
                    put("mail.smtp.starttls.enable", "true")
                    // With STARTTLS required, the send fails rather than continuing in plain text
                    // when the server does not offer it.
                    put("mail.smtp.starttls.required", "true")
                    put("mail.smtp.ssl.protocols", "TLSv1.2 TLSv1.3")
                }

                // Use implicit SSL on port 465
                if (smtpPort == 465) {
                    // Port 465 turns on implicit SSL whatever smtpTls says; for example, port 465
                    // with smtpTls true sets both the STARTTLS and SSL properties.
                    put("mail.smtp.ssl.enable", "true")
                    put("mail.smtp.socketFactory.port", "465")
                    put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory")
                }

                // A blank username means no AUTH is attempted, and smtpPassword is then unused.
                if (smtpUsername.isNotBlank()) {
                    put("mail.smtp.auth", "true")
                }
            }

            val session = if (smtpUsername.isNotBlank()) {
                Session.getInstance(props, object : Authenticator() {
                    override fun getPasswordAuthentication(): PasswordAuthentication {
                        return PasswordAuthentication(smtpUsername, smtpPassword)
                    }
                })
            } else {
                Session.getInstance(props)
            }

            val message = MimeMessage(session).apply {
                setFrom(InternetAddress(fromAddress))
                setSubject(subject, "UTF-8")
                setContent(htmlBody, "text/html; charset=UTF-8")

                for (recipient in recipients) {
                    // Each address is trimmed first; one that cannot be parsed throws before
                    // Transport.send, so the message goes to no one.
                    addRecipient(Message.RecipientType.TO, InternetAddress(recipient.trim()))
                }
            }

            Transport.send(message)
            LOGGER.info("[Build Butler Local] Email sent successfully to ${recipients.size} recipient(s): subject='$subject'")
            true

        } catch (e: Exception) {
            // Catching Exception covers address parsing as well as connection and messaging
            // errors, all reported as false.
            LOGGER.log(Level.WARNING,
                "[Build Butler Local] Failed to send email: subject='$subject', recipients=$recipients",
                e
            )
            false
        }
    }
}
