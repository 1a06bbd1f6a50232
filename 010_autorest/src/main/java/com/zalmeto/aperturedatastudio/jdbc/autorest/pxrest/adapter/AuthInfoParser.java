package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reads "#authentication": an array of steps, or an object with "#type" and "#steps" (one step
 * when "#steps" is absent).
 */
public class AuthInfoParser
{
    public AuthInfo parse(JsonNode node)
    {
        AuthInfo info = new AuthInfo();
        JsonNode steps = node;
        if (node.isObject())
        {
            info.setType(JsonUtil.getString(node, "#type"));
            steps = node.get("#steps");
            if (steps == null)
            {
                info.setSteps(node.size() > (node.has("#type") ? 1 : 0) ? new JsonNode[] { node } : new JsonNode[0]);
                return info;
            }
        }
        JsonNode[] list = new JsonNode[steps.isArray() ? steps.size() : 1];
        for (int i = 0; i < list.length; i++)
        {
            list[i] = steps.isArray() ? steps.get(i) : steps;
        }
        info.setSteps(list);
        return info;
    }
}
