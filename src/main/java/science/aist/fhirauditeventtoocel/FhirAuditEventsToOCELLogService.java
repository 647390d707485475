/*
 * Converts FHIR R5 AuditEvent resources into an OCEL log, either from a collection already in
 * memory or from a JSON Bundle stream that ends up written as an XML log. The stream method parses
 * the bundle, keeps only its AuditEvent entries and hands them to the collection method. One
 * object factory is shared by the renderers and the final save step.
 */
package science.aist.fhirauditeventtoocel;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.parser.IParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.stream.Collectors;

import org.hl7.fhir.r5.model.AuditEvent;
import org.hl7.fhir.r5.model.Bundle;

import science.aist.fhirauditeventtoocel.renderer.EventTypeRenderer;
import science.aist.fhirauditeventtoocel.renderer.LogTypeRenderer;
import science.aist.fhirauditeventtoocel.renderer.ReferenceObjectTypeRenderer;
import science.aist.gtf.transformation.Transformer;
import science.aist.ocel.model.LogType;
import science.aist.ocel.model.ObjectFactory;
import science.aist.ocel.model.XMLRepository;
import science.aist.ocel.model.impl.LogRepository;

public class FhirAuditEventsToOCELLogService {
    private final ObjectFactory factory = new ObjectFactory();
    /**
     * Built once per service instance, with the event and reference-object renderers nested inside
     * the log renderer.
     */
    private final Transformer<Collection<AuditEvent>, LogType> transformer = new FhirAuditEventsToOCELLogTransformer(new LogTypeRenderer(
            factory,
            new EventTypeRenderer(factory),
            new ReferenceObjectTypeRenderer(factory)
    ));

    public LogType convertFhirAuditEventsToOCELLog(Collection<AuditEvent> auditEvents) {
        return transformer.applyTransformation(auditEvents);
    }

    public void convertFhirAuditEventsToOCELLog(InputStream auditBundleInputStream, OutputStream logOutputStream) {
        FhirContext ctx = FhirContext.forR5();
        IParser parser = ctx.newJsonParser();
        Bundle auditEventBundle = parser.parseResource(Bundle.class, auditBundleInputStream);
        // Entries whose resource is not an AuditEvent, or is null, fail isInstance and are
        // dropped, so a bundle with no audit events yields an empty collection.
        Collection<AuditEvent> auditEvents = auditEventBundle.getEntry()
                .stream()
                .map(Bundle.BundleEntryComponent::getResource)
                .filter(AuditEvent.class::isInstance)
                .map(AuditEvent.class::cast)
                .collect(Collectors.toList());

        LogType logType = convertFhirAuditEventsToOCELLog(auditEvents);
        XMLRepository<LogType> repository = new LogRepository();
        // The factory wraps the log before the repository writes it to the caller's output stream.
        repository.save(factory.createLog(logType), logOutputStream);
    }
}
