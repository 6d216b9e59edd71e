/*
 * Builds an Office from JSON key by key, skipping absent or null keys, and derives coordinates
 * from a "lat,lng" string. The "services" value is kept as raw JSON text minus its outer brackets.
 * The "workhours" value is handed to the Gson context to become a Timetable list.
 */
package ru.galleza.application.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import ru.galleza.application.model.Office;
import ru.galleza.application.model.Timetable;

public class OfficeSerializer implements JsonDeserializer<Office>{

    @Override
    public Office deserialize(JsonElement json, Type typeOfT,
                            JsonDeserializationContext context) throws JsonParseException {
        Office response = new Office();
		JsonObject jObject = json.getAsJsonObject();
		JsonElement je = jObject.get("id");
		if(je!=null&&!je.isJsonNull()){
			response.setId(je.getAsInt());
		}
		je = jObject.get("rev");
		if(je!=null&&!je.isJsonNull()){
			response.setRevision(je.getAsInt());
		}
		je = jObject.get("deleted");
		if(je!=null&&!je.isJsonNull()){
			response.setDeleted(je.getAsBoolean());
		}

        je = jObject.get("name");
		if(je!=null&&!je.isJsonNull()){
			response.setName(je.getAsString());
		}
        je = jObject.get("metro");
		if(je!=null&&!je.isJsonNull()){
			response.setMetro(je.getAsString());
		}
		// city_id is read as a long, unlike id and rev, which are read as int.
		je = jObject.get("city_id");
		if(je!=null&&!je.isJsonNull()){
			response.setCityId(je.getAsLong());
		}
		je = jObject.get("prepare_comments");
		if(je!=null&&!je.isJsonNull()){
			response.setComments(je.getAsString());
		}
		je = jObject.get("streetaddress");
		if(je!=null&&!je.isJsonNull()){
			String address = je.getAsString();
			if(address != null) {
				response.setAddress(address);
			}
		}
		je = jObject.get("way");
		if(je!=null&&!je.isJsonNull()){
			String way = je.getAsString();
			if(way != null) {
				response.setWay(way);
			}
		}

		je = jObject.get("geo");
		if(je!=null&&!je.isJsonNull()){
			String geo = je.getAsString();
			if(geo != null) {
				String[] latLng = geo.split(",");
				// -1 marks an unparsed coordinate. "55.7,37.6" gives 55.7 and 37.6. "55.7" gives
				// lat 55.7 and lng -1, because lat is assigned before the missing second part
				// throws.
				Double lat = -1d;
				Double lng = -1d;
				try {
					lat = Double.parseDouble(latLng[0]);
					lng = Double.parseDouble(latLng[1]);
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException ignore){}
				response.setLatitude(lat);
				response.setLongitude(lng);
			}
		}
		je = jObject.get("services");
		if(je!=null&&!je.isJsonNull()){
            // toString keeps JSON syntax, so ["a","b"] becomes "a","b" with the quotes left in.
            String servicesStr = je.toString();
            if(servicesStr != null&&servicesStr.length()>1&&servicesStr.startsWith("[")&&servicesStr.endsWith("]")){
                servicesStr = servicesStr.substring(1,servicesStr.length()-1);
            }
            response.setServiceList( servicesStr);
        }
        je = jObject.get("workhours");
        if(je!=null&&!je.isJsonNull()){
            // The anonymous TypeToken keeps the generic List<Timetable> type, so the context can
            // use whatever adapter is registered for Timetable.
            List<Timetable> myType = context.deserialize(je,(new TypeToken<List<Timetable>>() {}).getType());
            response.setWorkhours(myType);
        }
        je = jObject.get("lk_guid");
        // The "lk_guid" key fills guid.
        if(je!=null&&!je.isJsonNull()){
            response.setGuid(je.getAsString());
        }

        return response;
    }

}
