/*
 * Gives model classes a reflection-based JSON mapping. Each subclass forwards getJSON and
 * loadObject to the protected helpers with itself as the target, and the helpers copy values
 * between JSON keys and public fields of the same name. Loading converts string-encoded numbers
 * and booleans to the field types, and writing joins int[] and String[] into space-separated
 * strings that loading splits back. Keys with no matching field, and fields with no key, are left
 * untouched.
 */
package com.elravex.bet.appbetx.classes;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Json {
    public abstract JSONObject getJSON();
    public abstract void loadObject(JSONObject json);
    public abstract void loadObject(String json);

    /**
     * Walks every key of the JSON and sets the public field of the same name, inherited public
     * fields included. A JSON null leaves the field at its current value.
     */
    protected void loadObject(JSONObject json, Object object) {
        Field[] fields = object.getClass().getFields();
        JSONArray nomes = json.names();
        for (int i = 0; i < nomes.length(); i++) {
            String nome;
            // A JSONException or IllegalAccessException on one key is printed, and the loop moves
            // on to the next key. An IllegalArgumentException from Field.set is not caught here
            // and leaves the method.
            try {
                nome = nomes.getString(i);
                for (Field field : fields) {
                    if (nome.equals(field.getName()) && json.has(nome) && !json.isNull(nome)) {
                        switch (field.getType().getSimpleName()) {
                            case "int":
                                // A numeric string is parsed, so "42" becomes 42 and "" becomes 0.
                                // An Integer is set directly, while a Long or Double is refused by
                                // Field.set.
                                if (json.get(nome).getClass() == String.class) {
                                    String myString = (String) json.get(nome);
                                    field.set(object, myString.isEmpty() ? 0 : Integer.parseInt(myString));
                                } else field.set(object, json.get(nome));
                                break;
                            case "float":
                                field.set(object, (float) json.getDouble(nome));
                                break;
                            case "double":
                                // Strings go through Double.valueOf; an Integer from the JSON is
                                // widened to double by Field.set.
                                if (json.get(nome).getClass() == String.class) {
                                    field.set(object, Double.valueOf((String) json.get(nome)));
                                } else field.set(object, json.get(nome));
                                break;
                            case "long":
                                // Strings go through Long.valueOf; an Integer widens to long,
                                // which covers ids small enough for org.json to parse as Integer.
                                if (json.get(nome).getClass() == String.class) {
                                    field.set(object, Long.valueOf((String) json.get(nome)));
                                } else field.set(object, json.get(nome));
                                break;
                            case "boolean":
                                // Boolean.valueOf gives true only for "true" ignoring case, so "1"
                                // or "yes" load as false.
                                if (json.get(nome).getClass() == String.class) {
                                    field.set(object, Boolean.valueOf((String) json.get(nome)));
                                } else field.set(object, json.get(nome));
                                break;
                            case "int[]":
                                // Arrays travel as space-separated strings, for example "3 7 12"
                                // gives {3, 7, 12}, matching getJSON. "" gives an empty array.
                                String texto = (String) json.get(nome);
                                String[] partes = texto.isEmpty() ? new String[0] : texto.split(" ");
                                int[] valores = new int[partes.length];
                                for (int z = 0; z < valores.length; z++) {
                                    valores[z] = Integer.valueOf(partes[z]);
                                }
                                field.set(object, valores);
                                break;
                            case "String[]":
                                // Splits on single spaces, so "a b" gives {"a", "b"}, matching the
                                // join in getJSON.
                                field.set(object, ((String) json.get(nome)).split(" "));
                                break;
                            case "String":
                                // The value is copied only when it is itself a String. A number
                                // sent for a String field is ignored, and the default stays.
                                if (field.getType() == json.get(nome).getClass()) {
                                    field.set(object, json.get(nome));
                                }
                                break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a JSONObject from the public, non-final fields of the target.
     */
    protected JSONObject getJSON(Object object) {
        JSONObject jsonObject = new JSONObject();
        Field[] fields = object.getClass().getFields();
        for (Field field : fields) {
            // Final fields are never serialized.
            if (Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            if (Modifier.isPrivate(field.getModifiers())) {
                continue;
            }
            try {
                // Null fields produce no key at all, so loading the result back leaves those
                // fields at their defaults.
                if (field.get(object) != null) {
                    String type = field.getType().getSimpleName();
                    // Joins the elements with single spaces and no trailing space: {3, 7, 12}
                    // becomes "3 7 12", and an empty array becomes "". Any other type, including
                    // boxed primitives and nested objects, goes to JSONObject.put unchanged.
                    if (type.equals("int[]")) {
                        int[] ids = (int[]) field.get(object);
                        StringBuilder s = new StringBuilder();
                        for (int i = 0; i < ids.length; i++) {
                            if (i < ids.length - 1)
                                s.append(ids[i]).append(" ");
                            else s.append(ids[i]);
                        }
                        jsonObject.put(field.getName(), s.toString());
                    } else if (type.equals("String[]")) {
                        String[] ids = (String[]) field.get(object);
                        StringBuilder s = new StringBuilder();
                        for (int i = 0; i < ids.length; i++) {
                            if (i < ids.length - 1)
                                s.append(ids[i]).append(" ");
                            else s.append(ids[i]);
                        }
                        jsonObject.put(field.getName(), s.toString());
                    } else jsonObject.put(field.getName(), field.get(object));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    /**
     * Serialises each element through its own getJSON into a new JSONArray, keeping list order.
     */
    private static JSONArray getArray(ArrayList<Json> jsons) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < jsons.size(); i++) {
            jsonArray.put(jsons.get(i).getJSON());
        }
        return jsonArray;
    }

    /**
     * Casts each array element to Json. An element that cannot be read at its index is printed and
     * skipped.
     */
    private static ArrayList<Json> getArray(JSONArray jsonArray) {
        ArrayList<Json> jsons = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                jsons.add( (Json)jsonArray.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsons;
    }
}
