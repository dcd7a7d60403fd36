// Stand-in for the SDK's backend (test/example only): the state behind BackendServer. Client keys and
// flows come from stubs/backend/backend-data.json; tokens, journeys, step results and uploaded
// recordings are kept in memory and computed from what the SDK sends.
package com.jaltezo.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;

public final class Journeys {

    /** Summaries ask the SDK to poll this often, so journeys move on quickly in tests. */
    static final long POLLING_PERIOD_MS = 200;
    /** How long an upload stays in processing before its result shows. */
    static final long PROCESSING_MS = 300;

    private final JsonObject data;
    private final Map<String, String> customerByToken = new LinkedHashMap<>();
    private final Map<String, Journey> journeys = new LinkedHashMap<>();
    private final Map<String, Record> records = new LinkedHashMap<>();

    Journeys(String dataJson) {
        data = JsonParser.parseString(dataJson).getAsJsonObject();
    }

    private static final class Journey {
        final String id = UUID.randomUUID().toString();
        final String customer;
        final JsonObject flow;
        final boolean dynamic;
        final Map<Integer, StepState> steps = new LinkedHashMap<>();
        boolean paused;
        boolean completed;

        Journey(String customer, JsonObject flow, boolean dynamic) {
            this.customer = customer;
            this.flow = flow;
            this.dynamic = dynamic;
            for (JsonElement step : flow.getAsJsonArray("steps")) {
                StepState state = new StepState(step.getAsJsonObject());
                steps.put(state.id(), state);
            }
        }
    }

    private static final class StepState {
        final JsonObject definition;
        String status = "NOT_SUBMITTED";
        long processedAt;
        String attemptId;
        boolean confirmed;
        boolean skipped;
        JsonObject outcome;
        JsonObject upload;

        StepState(JsonObject definition) {
            this.definition = definition;
        }

        /** The status, an upload in processing turning SUBMITTED once its processing time is over. */
        String status() {
            if (status.equals("IN_PROGRESS") && System.currentTimeMillis() >= processedAt) status = "SUBMITTED";
            return status;
        }

        int id() {
            return definition.get("step_id").getAsInt();
        }

        boolean is(String member, String value) {
            return definition.has(member) && definition.get(member).getAsString().equals(value);
        }

        boolean isOptional() {
            return definition.has("is_optional") && definition.get("is_optional").getAsBoolean();
        }
    }

    private static final class Record {
        final String id = UUID.randomUUID().toString();
        final Journey journey;
        final int stepId;
        final String role;
        byte[] data;
        boolean acknowledged;

        Record(Journey journey, int stepId, String role) {
            this.journey = journey;
            this.stepId = stepId;
            this.role = role;
        }
    }

    // ---- authentication

    synchronized String authenticate(String clientKey) {
        for (JsonElement client : data.getAsJsonArray("clients")) {
            JsonObject c = client.getAsJsonObject();
            if (c.get("client_key").getAsString().equals(clientKey)) {
                String token = UUID.randomUUID().toString();
                customerByToken.put(token, c.get("customer_id").getAsString());
                return token;
            }
        }
        throw new HttpError(401, "Unknown client key");
    }

    /** The customer a "Bearer <token>" header was given to. */
    synchronized String customer(String authorization) {
        String customer = authorization != null && authorization.startsWith("Bearer ")
                ? customerByToken.get(authorization.substring(7)) : null;
        if (customer == null) throw new HttpError(401, "Missing or unknown authorization token");
        return customer;
    }

    // ---- flows

    JsonObject flow(String flowId) {
        JsonObject flows = data.getAsJsonObject("flows");
        if (flowId == null || !flows.has(flowId)) throw new HttpError(404, "Unknown flow " + flowId);
        return flows.getAsJsonObject(flowId);
    }

    JsonObject clientConfig(String customer, String flowId, String baseUrl) {
        JsonObject config = new JsonObject();
        config.addProperty("base_service_url", baseUrl);
        config.addProperty("customer_id", customer);
        config.add("intro_screen", flow(flowId).get("intro_screen"));
        return config;
    }

    JsonObject whiteLabel(String flowId, String locale) {
        JsonObject flow = flow(flowId);
        JsonObject strings = flow.getAsJsonObject("white_label_strings").deepCopy();
        strings.addProperty("locale", locale != null ? locale : flow.get("locale").getAsString());
        JsonObject whiteLabel = new JsonObject();
        whiteLabel.add("prefetch_resources", flow.has("prefetch_resources") ? flow.get("prefetch_resources") : new JsonArray());
        whiteLabel.add("white_label_strings", strings);
        return whiteLabel;
    }

    JsonObject definition(String flowId) {
        JsonObject schema = new JsonObject();
        schema.add("steps", flow(flowId).get("steps"));
        return schema;
    }

    // ---- journeys

    synchronized JsonObject start(String customer, String flowId, String appMetadata) {
        JsonObject metadata = appMetadata == null ? new JsonObject() : JsonParser.parseString(appMetadata).getAsJsonObject();
        boolean dynamic = metadata.has("sdk_journey_mode") && metadata.get("sdk_journey_mode").getAsString().equals("dynamic");
        Journey journey = new Journey(customer, flow(flowId), dynamic);
        journeys.put(journey.id, journey);
        return withSummary(journey);
    }

    synchronized JsonObject resume(String customer, String journeyId) {
        Journey journey = journey(customer, journeyId);
        if (journey.completed) throw new HttpError(409, "Journey is already completed");
        journey.paused = false;
        return withSummary(journey);
    }

    synchronized JsonObject summary(String customer, String journeyId) {
        return summary(journey(customer, journeyId));
    }

    /** An upload: each image part must decode as an image or be a PDF. Its result shows once processed (PROCESSING_MS). */
    synchronized JsonObject process(String customer, String journeyId, String stepId, String attemptId,
                                    String additionalData, byte[] image, byte[] biometricImage, String nfcFields) {
        Journey journey = open(customer, journeyId);
        StepState step = step(journey, stepId);
        String failedRule = decodes(image) && decodes(biometricImage) ? null : "image_not_readable";
        JsonObject outcome = new JsonObject();
        outcome.addProperty("has_passed_rules", failedRule == null);
        if (failedRule != null) {
            JsonObject feedback = data.getAsJsonObject("feedback").getAsJsonObject(failedRule);
            outcome.add("error_user_feedback_code", feedback.get("code"));
            outcome.add("error_user_feedback_title", feedback.get("title"));
            outcome.add("error_user_feedback_details", feedback.get("details"));
            outcome.add("error_user_feedback_bullets", feedback.get("bullets"));
        }
        if (step.is("document_side", "Front")) {
            outcome.addProperty("document_has_back", hasBack(journey, step, additionalData));
        }
        if (nfcFields != null) {
            JsonObject fields = new JsonObject();
            JsonParser.parseString(nfcFields).getAsJsonObject().entrySet().forEach(field -> {
                JsonObject value = new JsonObject();
                value.add("value", field.getValue());
                fields.add(field.getKey(), value);
            });
            outcome.add("extracted_fields", fields);
        }
        step.status = "IN_PROGRESS";
        step.processedAt = System.currentTimeMillis() + PROCESSING_MS;
        step.attemptId = attemptId != null ? attemptId : String.valueOf(System.currentTimeMillis());
        step.confirmed = false;
        step.skipped = false;
        step.outcome = outcome;
        step.upload = new JsonObject();
        step.upload.addProperty("image", image == null ? 0 : image.length);
        step.upload.addProperty("biometric_image", biometricImage == null ? 0 : biometricImage.length);
        JsonObject response = new JsonObject();
        response.addProperty("success", true);
        return response;
    }

    /** A skip: answered with the step, its result and the journey summary. */
    synchronized JsonObject skip(String customer, String journeyId, String stepId) {
        Journey journey = open(customer, journeyId);
        StepState step = step(journey, stepId);
        step.status = "INCOMPLETE";
        step.skipped = true;
        step.confirmed = false;
        step.attemptId = null;
        step.outcome = null;
        JsonObject response = new JsonObject();
        response.addProperty("journeyId", journey.id);
        response.add("processingStep", step.definition);
        response.add("step_result", result(journey, step));
        response.add("journey_summary", summary(journey));
        return response;
    }

    synchronized JsonObject confirm(String customer, String journeyId, String stepId) {
        Journey journey = open(customer, journeyId);
        StepState step = step(journey, stepId);
        if (step.status.equals("NOT_SUBMITTED") || step.skipped) throw new HttpError(409, "Step " + stepId + " is not submitted");
        step.confirmed = true;
        return remoteResponse("Step " + stepId + " confirmed");
    }

    synchronized JsonObject complete(String customer, String journeyId) {
        Journey journey = journey(customer, journeyId);
        if (!journey.completed && !allowFinish(journey)) throw new HttpError(409, "Journey has steps left to do");
        journey.completed = true;
        journey.paused = false;
        return remoteResponse("Journey completed");
    }

    synchronized JsonObject pause(String customer, String journeyId) {
        Journey journey = open(customer, journeyId);
        if (!allowContinueLater(journey)) throw new HttpError(409, "Journey cannot be continued later");
        journey.paused = true;
        return remoteResponse("Journey paused");
    }

    // ---- recordings: a data URL, the upload to it, its acknowledgement

    synchronized JsonObject dataUrl(String customer, String journeyId, String stepId, String role, String baseUrl) {
        Journey journey = open(customer, journeyId);
        Record record = new Record(journey, step(journey, stepId).id(), role);
        records.put(record.id, record);
        JsonObject response = new JsonObject();
        response.addProperty("upload_url", baseUrl + "/upload-data/" + record.id);
        response.addProperty("record_id", record.id);
        return response;
    }

    synchronized void upload(String recordId, byte[] bytes) {
        Record record = records.get(recordId);
        if (record == null) throw new HttpError(404, "Unknown record " + recordId);
        record.data = bytes;
    }

    synchronized JsonObject acknowledge(String customer, String journeyId, String recordId) {
        Journey journey = journey(customer, journeyId);
        Record record = records.get(recordId);
        if (record == null || record.journey != journey) throw new HttpError(404, "Unknown record " + recordId);
        if (record.data == null) throw new HttpError(409, "Nothing was uploaded for record " + recordId);
        record.acknowledged = true;
        JsonObject response = new JsonObject();
        response.addProperty("record_id", record.id);
        return response;
    }

    /**
     * What a test may check: the journey's summary as the SDK would get it, whether it is paused or
     * completed, its recordings and the image bytes of each step's last upload.
     */
    public synchronized JsonObject journeyState(String journeyId) {
        Journey journey = journeys.get(journeyId);
        if (journey == null) return null;
        JsonObject state = new JsonObject();
        state.addProperty("paused", journey.paused);
        state.addProperty("completed", journey.completed);
        state.addProperty("dynamic", journey.dynamic);
        state.add("summary", summary(journey));
        JsonArray recordings = new JsonArray();
        records.values().stream().filter(r -> r.journey == journey).forEach(r -> {
            JsonObject recording = new JsonObject();
            recording.addProperty("record_id", r.id);
            recording.addProperty("step_id", r.stepId);
            recording.addProperty("data_role", r.role);
            recording.addProperty("bytes", r.data == null ? 0 : r.data.length);
            recording.addProperty("acknowledged", r.acknowledged);
            recordings.add(recording);
        });
        state.add("recordings", recordings);
        JsonObject uploads = new JsonObject();
        journey.steps.values().stream().filter(s -> s.upload != null).forEach(s -> uploads.add(String.valueOf(s.id()), s.upload));
        state.add("uploads", uploads);
        return state;
    }

    // ---- helpers

    private Journey journey(String customer, String journeyId) {
        Journey journey = journeyId == null ? null : journeys.get(journeyId);
        if (journey == null || !journey.customer.equals(customer)) throw new HttpError(404, "Unknown journey " + journeyId);
        return journey;
    }

    /** A journey that still takes steps. */
    private Journey open(String customer, String journeyId) {
        Journey journey = journey(customer, journeyId);
        if (journey.completed) throw new HttpError(409, "Journey is already completed");
        return journey;
    }

    private static StepState step(Journey journey, String stepId) {
        StepState step = null;
        try {
            step = journey.steps.get(Integer.valueOf(stepId));
        } catch (NumberFormatException ignored) {
            // not a step id
        }
        if (step == null || step.is("step_type", "Finish")) throw new HttpError(400, "Step " + stepId + " is not part of the journey");
        return step;
    }

    private static boolean decodes(byte[] image) {
        // A PDF (its bytes begin with %PDF-) counts as readable, as a document service reads it
        if (image == null || new String(image, 0, Math.min(image.length, 5), StandardCharsets.US_ASCII).equals("%PDF-")) return true;
        try {
            return ImageIO.read(new ByteArrayInputStream(image)) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** The chosen document category's side count decides; without one, whether a back side step follows. */
    private static boolean hasBack(Journey journey, StepState front, String additionalData) {
        JsonObject metadata = additionalData == null ? null : JsonParser.parseString(additionalData).getAsJsonObject();
        JsonElement selectedType = metadata == null ? null : metadata.get("selected_type");
        JsonObject selection = front.definition.getAsJsonObject("document_category_manual_selection");
        if (selectedType != null && selection != null) {
            JsonObject category = selection.getAsJsonObject("manual_selection_config")
                    .getAsJsonObject("document_categories").getAsJsonObject(selectedType.getAsString());
            if (category != null) return category.get("document_sides_count").getAsInt() > 1;
        }
        boolean next = false;
        for (StepState step : journey.steps.values()) {
            if (next) return step.is("step_type", "Document") && step.is("document_side", "Back");
            next = step == front;
        }
        return false;
    }

    private static boolean concluded(Journey journey, StepState step) {
        return step.status().equals("SUBMITTED") && step.outcome.get("has_passed_rules").getAsBoolean()
                && (step.confirmed || !journey.dynamic);
    }

    /** Every required step concluded or skipped, none still processing. */
    private static boolean allowFinish(Journey journey) {
        if (journey.completed) return false;
        for (StepState step : journey.steps.values()) {
            if (step.is("step_type", "Finish")) continue;
            if (step.status().equals("IN_PROGRESS")) return false;
            if (!step.isOptional() && !step.skipped && !concluded(journey, step)) return false;
        }
        return true;
    }

    private static boolean allowContinueLater(Journey journey) {
        return !journey.completed && journey.flow.get("allow_continue_later").getAsBoolean();
    }

    private static JsonObject result(Journey journey, StepState step) {
        JsonObject result = step.outcome != null && step.status().equals("SUBMITTED") ? step.outcome.deepCopy() : new JsonObject();
        result.addProperty("status", step.status());
        if (step.attemptId != null) result.addProperty("attempt_id", step.attemptId);
        result.addProperty("is_concluded", concluded(journey, step));
        return result;
    }

    private static JsonObject summary(Journey journey) {
        JsonArray stepSummaries = new JsonArray();
        int total = 0;
        int completed = 0;
        for (StepState step : journey.steps.values()) {
            JsonObject stepSummary = new JsonObject();
            stepSummary.add("definition", step.definition);
            JsonObject result = result(journey, step);
            stepSummary.add("result", result);
            if (result.has("extracted_fields")) stepSummary.add("extracted_fields", result.get("extracted_fields"));
            stepSummaries.add(stepSummary);
            if (!step.is("step_type", "Finish")) total++;
            if (concluded(journey, step)) completed++;
        }
        JsonObject definition = new JsonObject();
        definition.addProperty("total_steps", total);
        definition.add("workflow_mode", journey.flow.get("workflow_mode"));
        JsonObject journeyResult = new JsonObject();
        journeyResult.addProperty("allow_finish", allowFinish(journey));
        journeyResult.addProperty("allow_continue_later", allowContinueLater(journey));
        journeyResult.addProperty("completed_steps", completed);

        JsonObject summary = new JsonObject();
        summary.addProperty("is_completed", journey.completed);
        summary.addProperty("journey_id", journey.id);
        summary.add("step_summaries", stepSummaries);
        summary.add("definition", definition);
        summary.add("result", journeyResult);
        summary.addProperty("polling_period_ms", POLLING_PERIOD_MS);
        return summary;
    }

    private static JsonObject withSummary(Journey journey) {
        JsonObject response = new JsonObject();
        response.add("journey_summary", summary(journey));
        return response;
    }

    private static JsonObject remoteResponse(String message) {
        JsonObject response = new JsonObject();
        response.addProperty("success", true);
        response.addProperty("message", message);
        return response;
    }
}
