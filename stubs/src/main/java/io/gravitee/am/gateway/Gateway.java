// Stands in for the host gateway: loads the factor plug-in as the host does, keeps the domain's
// email and sms resources and one user's saved factor in memory, and makes the host's calls.
package io.gravitee.am.gateway;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.am.common.email.Email;
import io.gravitee.am.factor.api.Factor;
import io.gravitee.am.factor.api.FactorContext;
import io.gravitee.am.factor.api.FactorProvider;
import io.gravitee.am.gateway.handler.common.email.EmailService;
import io.gravitee.am.gateway.handler.manager.resource.ResourceManager;
import io.gravitee.am.gateway.handler.root.service.user.UserService;
import io.gravitee.am.identityprovider.api.DefaultUser;
import io.gravitee.am.model.Client;
import io.gravitee.am.model.Template;
import io.gravitee.am.model.User;
import io.gravitee.am.model.factor.EnrolledFactor;
import io.gravitee.am.model.factor.EnrolledFactorSecurity;
import io.gravitee.am.resource.api.ResourceProvider;
import io.gravitee.am.resource.api.email.EmailSenderProvider;
import io.gravitee.am.resource.api.mfa.MFAResourceProvider;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class Gateway {
    private static final Logger logger = LoggerFactory.getLogger(Gateway.class);
    private static final Map<Template, String> TEMPLATES = Map.of(Template.MFA_CHALLENGE, "Your code is {code}, valid for {expireAfterSeconds} seconds");

    public final FactorProvider provider;
    public final Map<String, EnrolledFactor> factors = new HashMap<>();
    public final List<String> deliveries = new ArrayList<>();
    private final Map<Class<?>, Object> components = new HashMap<>();
    private final User user;

    public Gateway(String settings, User user) throws Exception {
        // An error signalled after the first one is logged, not thrown.
        RxJavaPlugins.setErrorHandler(ex -> logger.warn("Undelivered error: {}", ex.getMessage()));
        Properties plugin = new Properties();
        plugin.load(Gateway.class.getResourceAsStream("/plugin.properties"));
        Factor<?, ?> factor = (Factor<?, ?>) Class.forName(plugin.getProperty("class")).getDeclaredConstructor().newInstance();
        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
        spring.getBeanFactory().registerSingleton("configuration", new ObjectMapper().readValue(settings, factor.configuration()));
        spring.register(factor.provider());
        spring.refresh();
        provider = spring.getBean(factor.provider());
        this.user = user;

        Map<String, ResourceProvider> resources = Map.of(
                "email", (EmailSenderProvider) (email, fromDefaultTemplate) -> deliver("email to " + email.to() + ": " + email.content()),
                "sms", (MFAResourceProvider) link -> deliver("sms to " + link.target() + ": " + link.context().getData("code", String.class)));
        components.put(ResourceManager.class, (ResourceManager) resources::get);
        components.put(UserService.class, (UserService) (userId, enrolledFactor, principal) -> {
            factors.put(userId, copy(enrolledFactor));
            return Single.just(user);
        });
        components.put(EmailService.class, (EmailService) (template, client, to, params, locale) -> {
            String text = TEMPLATES.get(template);
            for (Map.Entry<String, Object> param : params.entrySet()) {
                text = text.replace("{" + param.getKey() + "}", String.valueOf(param.getValue()));
            }
            return new EmailService.EmailWrapper(new Email(to, "Verification code", text), true);
        });
    }

    public boolean enroll() {
        String secret = provider.enroll(user.getId()).blockingGet().getKey();
        factors.put(user.getId(), new EnrolledFactor(new EnrolledFactorSecurity(secret, Map.of())));
        return provider.checkSecurityFactor(factors.get(user.getId()));
    }

    public void send() {
        if (provider.needChallengeSending()) {
            provider.sendChallenge(context()).blockingAwait();
        }
    }

    public void verify(String code) {
        FactorContext context = context();
        context.getData().put("code", code);
        provider.verify(context).blockingAwait();
        if (provider.useVariableFactorSecurity()) {
            EnrolledFactor factor = provider.changeVariableFactorSecurity(context.getData("enrolledFactor", EnrolledFactor.class)).blockingGet();
            context.getComponent(UserService.class).addFactor(user.getId(), factor, new DefaultUser(user)).blockingGet();
        }
    }

    private FactorContext context() {
        EnrolledFactor factor = copy(factors.get(user.getId()));
        return new FactorContext(components, new HashMap<>(Map.of("user", user, "client", new Client(), "lang", "en", "enrolledFactor", factor)));
    }

    private Completable deliver(String line) {
        deliveries.add(line);
        System.out.println(line);
        return Completable.complete();
    }

    private static EnrolledFactor copy(EnrolledFactor factor) {
        return new EnrolledFactor(new EnrolledFactorSecurity(factor.getSecurity().getValue(), factor.getSecurity().getData()));
    }

    public static void main(String[] args) throws Exception {
        Gateway gateway = new Gateway(Files.readString(Path.of(args[0])), new User("user-1", args[1], args[2]));
        System.out.println("enrolled, factor accepted: " + gateway.enroll());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                if (line.trim().equals("send")) {
                    gateway.send();
                    System.out.println("sent");
                } else if (!line.isBlank()) {
                    gateway.verify(line.trim());
                    System.out.println("verified");
                }
            } catch (RuntimeException ex) {
                System.out.println("refused: " + ex.getMessage());
            }
        }
    }
}
