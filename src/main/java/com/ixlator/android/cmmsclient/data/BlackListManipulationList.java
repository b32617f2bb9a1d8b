package com.ixlator.android.cmmsclient.data;

import com.google.gson.Gson;
import com.rest.android.cmsclient.data.Jsonable;
import java.io.Serializable;
import java.util.List;

/**
 * A list of blacklist instructions that is sent as the body of performBlackListManipulation and
 * read back by getBlackListStatus.
 */
public class BlackListManipulationList implements Jsonable, Serializable {

    private List<BlackListManipulationInstruction> instructions;

    public BlackListManipulationList(List<BlackListManipulationInstruction> instructions) {
        this.instructions = instructions;
    }

    @Override
    public String toJsonString() {
        // A new Gson with default settings gives one key, instructions, holding the list; a null
        // list is left out.
        return new Gson().toJson(this);
    }

    public List<BlackListManipulationInstruction> getInstructions() {
        return instructions;
    }

    @Override
    public String toString() {
        return "BlackListManipulationList{" +
                "instructions=" + instructions +
                "}";
    }
}
