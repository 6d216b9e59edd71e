/*
 * Converts a lab result response into a ResultShow holding patient details and one ResultData row
 * per analysis. deserialize first rejects null payloads and payloads that carry an error. It then
 * picks the document root depending on whether the user is logged in, and reads the send date,
 * patient name, age, sex and address. Finally it walks every sample's analyses to build each row's
 * value, reference range, out-of-range flag, comment and radiology link. Age comes from a yyyyMMdd
 * birthdate and the send date, through getAgeForUser or getAge, and the send date's parse pattern
 * depends on which key supplied it.
 */
package ru.galleza.application.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.model.ResultData;
import ru.galleza.application.model.api.ResultShow;

public class ResultShowSerializer implements JsonDeserializer<ResultShow> {

    /**
     * Returns whole years between the two dates: the year difference, minus one when the later
     * date's month and day fall before the birth month and day. Example: born 15 June 2000 and
     * sent 10 June 2024 gives 24, and because the month is the same and day 10 is before day 15,
     * the result drops to 23.
     */
    private String getAgeForUser(Date dateBirth, Date dateSend) {
        int eAge = 0;
        Calendar calSend = GregorianCalendar.getInstance();
        calSend.setTime(dateSend);
        int ySend = calSend.get(Calendar.YEAR);
        Calendar calBirth = GregorianCalendar.getInstance();
        calBirth.setTime(dateBirth);
        int yBirth = calBirth.get(Calendar.YEAR);
        eAge = ySend - yBirth;
        if (calSend.get(Calendar.MONTH) < calBirth.get(Calendar.MONTH) || calSend.get(Calendar.MONTH) == calBirth.get(Calendar.MONTH) && calSend.get(Calendar.DATE) < calBirth.get(Calendar.DATE))
            eAge--;
        return String.valueOf(eAge);
    }

    /**
     * Applies the same age rule as getAgeForUser but parses the strings itself, the birthdate as
     * yyyyMMdd and the send time as yyyyMMddHHmmss. If either string fails to parse, it prints the
     * stack trace and returns an empty string instead of an age.
     */
    private String getAge(String sdob, String sdatesend) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfSend = new SimpleDateFormat("yyyyMMddHHmmss");
        Date dateDOB;
        Date dateSend;
        try {
            dateDOB = sdf.parse(sdob);
            dateSend = sdfSend.parse(sdatesend);
            int eAge = 0;
            Calendar calSend = GregorianCalendar.getInstance();
            calSend.setTime(dateSend);
            int ySend = calSend.get(Calendar.YEAR);
            Calendar calBirth = GregorianCalendar.getInstance();
            calBirth.setTime(dateDOB);
            int yBirth = calBirth.get(Calendar.YEAR);
            eAge = ySend - yBirth;
            if (calSend.get(Calendar.MONTH) < calBirth.get(Calendar.MONTH) || calSend.get(Calendar.MONTH) == calBirth.get(Calendar.MONTH) && calSend.get(Calendar.DATE) < calBirth.get(Calendar.DATE))
                eAge--;
            return eAge + "";
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns true for a missing or JSON null payload, or for an object that has an error key. A
     * payload that is not an object makes getAsJsonObject throw.
     */
    private boolean hasError(JsonElement json) {
        if (json == null) return true;
        if (json.isJsonNull()) {
            return true;
        }
        JsonObject jsonObject = json.getAsJsonObject();
        if (jsonObject.has("error")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mirrors hasError and returns the error text, or an empty string when there is none, so the
     * exception message is empty for a null payload.
     */
    private String getError(JsonElement json) {
        if (json == null) return "";
        if (json.isJsonNull()) return "";
        JsonObject jsonObject = json.getAsJsonObject();

        if (jsonObject.has("error")) {
            return jsonObject.get("error").getAsString();
        } else {
            return "";
        }
    }

    @Override
    public ResultShow deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Stops before the path walks below, so an error body surfaces as an
        // InternalServerException carrying the server's text instead of a missing-key failure.
        if (hasError(json)) {
            throw new InternalServerException(getError(json));
        }

        ResultShow item = new ResultShow();
        JsonObject rootJsonObject = json.getAsJsonObject();
        // Корневой объект для получения url радиологии
        JsonObject jsonObject = json.getAsJsonObject();
        JsonObject reply = null;
        JsonObject doc = null;

        // A logged-in response wraps the document in requisitions[0].doc; otherwise it sits under
        // data.message. All later reads work on doc the same way.
        if (GallezaApp.getUserDataManager().isLoggedIn()) {
            doc = rootJsonObject.getAsJsonArray("requisitions").get(0).getAsJsonObject().getAsJsonObject("doc");
        } else {
            doc = rootJsonObject.getAsJsonObject("data").getAsJsonObject("message");
        }

        JsonObject requisition = doc.getAsJsonObject("requisition");
        JsonElement jsonElementTsent = requisition.get("tsent");
        JsonObject patient = requisition.getAsJsonObject("patient");

        // Дата отправки результата для дальнейшего расчета возраста
        String toSendDate = "";
        boolean isNewDateFormat = false;
        // doc.sent_datetime takes precedence over requisition.tsent. The flag records which key
        // was used so the age code can choose the matching parse pattern. With neither key, the
        // send date stays an empty string.
        if (doc.has("sent_datetime")) {
            toSendDate = doc.get("sent_datetime").getAsString();
            isNewDateFormat = true;
        } else if (jsonElementTsent != null) {
            toSendDate = jsonElementTsent.getAsString();
        }
        item.setToSendDate(toSendDate);

        item.setPatientName(patient.get("surname").getAsString() + " " + patient.get("firstname").getAsString());
        // Возраст
        if (GallezaApp.getUserDataManager().isLoggedIn()) {
            SimpleDateFormat sdfBirth = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat sdfSend = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdfSendNew = new SimpleDateFormat("yyyyMMddHHmmss");
            Date dateBirth = null;
            Date dateSend = null;
            String ageSend = "";
            String ageNow = "";
            try {
                String providedDateAsString = patient.get("birthdate").getAsString();
                dateBirth = sdfBirth.parse(providedDateAsString);
                // sent_datetime is parsed as yyyyMMddHHmmss and tsent as yyyy-MM-dd HH:mm:ss. An
                // empty send date falls back to the current time, which makes the send age equal
                // to the current age.
                SimpleDateFormat sdf = isNewDateFormat ? sdfSendNew : sdfSend;
                dateSend = toSendDate.length() > 0 ?
                        sdf.parse(toSendDate) :
                        new Date(System.currentTimeMillis());
                // ageSend is the patient's age on the send date and ageNow is the age today. For a
                // result sent years ago the two differ, for example 23 then and 25 now.
                ageSend = getAgeForUser(dateBirth, dateSend);
                Date todayDate = new Date(System.currentTimeMillis());
                ageNow = getAgeForUser(dateBirth, todayDate);
                item.setPatientAge(ageSend);
                item.setPatientAgeDynamics(ageNow);
            } catch (ParseException e) {
                item.setPatientAge("");
                item.setPatientAgeDynamics("");
                e.printStackTrace();
            }
        } else {
            // Without login, both ages come from the same birthdate and sent_datetime, so the two
            // values are always equal here.
            item.setPatientAge(getAge(patient.get("birthdate").getAsString(), doc.get("sent_datetime").getAsString()));
            item.setPatientAgeDynamics(getAge(patient.get("birthdate").getAsString(), doc.get("sent_datetime").getAsString()));
        }
        // Maps sex code M or F to the localized male or female string; any other code gives an
        // empty string.
        item.setPatientSex(patient.get("sex").getAsString().equals("M") ? GallezaApp.getContext().getString(R.string.male) : patient.get("sex").getAsString().equals("F") ? GallezaApp.getContext().getString(R.string.female) : "");
        JsonObject requnit = requisition.getAsJsonObject("requnit");
        item.setPatientAddress(requnit.has("address") ? requnit.get("address").getAsString() : "");

        //Здесь мы начинаем парсить items
        reply = requisition.getAsJsonObject("reply");
        JsonArray samples = reply.getAsJsonArray("samples");
        List<String> arrComments = new ArrayList<>();
        List<ResultData> listItems = new ArrayList<>();
        for (int i = 0; i < samples.size(); i++) {
            JsonObject sample = samples.get(i).getAsJsonObject();
            JsonArray analyses = sample.getAsJsonArray("analyses");
            for (int j = 0; j < analyses.size(); ++j) {
                JsonObject analyse = analyses.get(j).getAsJsonObject();
                String value = null;
                // With a unit, the shown value is the value, a line break, then the unit. For
                // example, value 5.4 and unit g/L show 5.4 on one line and g/L on the next. With
                // no value, only the unit remains.
                if (analyse.has("unit")) {
                    value = (analyse.has("value") ? analyse.get("value").getAsString() + "\n" : "") +
                            analyse.get("unit").getAsString();
                } else {
                    if (analyse.has("value")) {
                        value = analyse.get("value").getAsString();
                    }
                }
                // An empty value falls back to the finding of the first culture. If any piece of
                // that path is missing, the value stays null.
                if (value == null || value.length() == 0) {
                    try {
                        value = analyse.getAsJsonArray("cultures").get(0).getAsJsonObject().get("finding").getAsString();
                    } catch (Exception e) {
                        value = null;
                    }
                }
                String valueMinMax = "";
                boolean isOutOfRange = false;// Проверка на значение вне рефмаков
                // The range text prefers refmin-refmax, then "<= refmax", then ">= refmin". The
                // flag is set only when the value and the bounds all parse as numbers: value 7
                // with refmin 3 and refmax 6 gives "3-6" and out of range, while a missing or
                // non-numeric value leaves the flag false.
                if (analyse.has("refmin") && analyse.has("refmax")) {
                    valueMinMax = analyse.get("refmin").getAsString() + "-" + analyse.get("refmax").getAsString();
                    try {
                        double aDouble = Double.parseDouble(analyse.get("value").getAsString());
                        double aDouble1 = Double.parseDouble(analyse.get("refmin").getAsString());
                        double aDouble2 = Double.parseDouble(analyse.get("refmax").getAsString());
                        isOutOfRange = aDouble < aDouble1 || aDouble > aDouble2;
                    } catch (NumberFormatException | NullPointerException e) {
                    }
                } else if (analyse.has("refmax")) {
                    valueMinMax = "<= " + analyse.get("refmax").getAsString();
                    try {
                        double aDouble = Double.parseDouble(analyse.get("value").getAsString());
                        double aDouble1 = Double.parseDouble(analyse.get("refmax").getAsString());
                        isOutOfRange = aDouble > aDouble1;
                    } catch (NumberFormatException | NullPointerException e) {
                    }
                } else if (analyse.has("refmin")) {
                    valueMinMax = ">= " + analyse.get("refmin").getAsString();
                    try {
                        double aDouble = Double.parseDouble(analyse.get("value").getAsString());
                        double aDouble1 = Double.parseDouble(analyse.get("refmin").getAsString());
                        isOutOfRange = aDouble < aDouble1;
                    } catch (NumberFormatException | NullPointerException e) {
                    }
                }
                // reftext replaces the range text but leaves the out-of-range flag that was
                // computed from the numeric bounds.
                if (analyse.has("reftext")) {
                    valueMinMax = analyse.get("reftext").getAsString();
                }
                // An analysis that still has no value gets a not-ready placeholder text.
                if (value == null || value.length() == 0) {
                    value = "Не готов";
                }
                // Извлечение ссылки на радиологию, если она есть
                String radiologyUrl = null;
                // The radiology link is read from the root object, not from the analysis, so every
                // row of one result gets the same link. The link may be a plain string or an
                // object that holds a radiologyUrl key.
                if (jsonObject.has("radiologyUrl")) {
                    JsonElement radiologyUrlJson = jsonObject.get("radiologyUrl");
                    if (!radiologyUrlJson.isJsonNull()) {
                        if (radiologyUrlJson.isJsonPrimitive()) {
                            radiologyUrl = radiologyUrlJson.getAsString();
                        } else {
                            JsonObject messageObject = radiologyUrlJson.getAsJsonObject();
                            if (messageObject.has("radiologyUrl")) {
                                radiologyUrl = messageObject.get("radiologyUrl").getAsString();
                            }
                        }
                    }
                }
                // Парсим комментарии к анализу
                ResultData resultData = new ResultData();
                if (analyse.has("ananame")) {
                    String name = analyse.get("ananame").getAsString();
                    resultData.setName(name);
                } else {
                    resultData.setName("");
                }
                resultData.setValue(value);
                resultData.setRange(valueMinMax);
                String comment = null;
                if (analyse.has("anacomments")) {
                    JsonElement anacomments = analyse.get("anacomments");
                    if (anacomments != null && anacomments.isJsonArray()) {
                        JsonArray anacommentsArray = anacomments.getAsJsonArray();
                        // Only the text of the first comment entry is used; when there are no
                        // entries, the comment stays null.
                        if (anacommentsArray.size() > 0) {
                            JsonElement annaCommentsText = anacommentsArray.get(0).getAsJsonObject().get("text");
                            comment = annaCommentsText.getAsString();
                        }
                    }
                }
                resultData.setComment(comment);
                resultData.setOutOfRange(isOutOfRange);
                // The raw link is inserted into the string-resource template; rows without a link
                // keep null.
                resultData.setRadiologyUrl(radiologyUrl != null ?
                        String.format(GallezaApp.getContext().getString(R.string.result_radiology_link_template), radiologyUrl) :
                        null);
                listItems.add(resultData);
                // arrComments runs parallel to items, with one entry per analysis, and holds null
                // where an analysis has no comment.
                arrComments.add(resultData.getComment());
            }
        }
        item.setArrComments(arrComments);
        item.setItems(listItems);
        return item;
    }

}
