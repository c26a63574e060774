/*
 * Sample controller whose mappings cover a POST with a JSON body, a @NotAuth GET list, a PUT and a
 * DELETE with a path variable, and one method without @Api that must produce no doc.
 */
package com.hn.doc.xyj.sample.controller;

import com.hn.doc.xyj.annotation.Api;
import com.hn.doc.xyj.sample.Dto.*;
import org.springframework.web.bind.annotation.*;

@Api("用户")
@RequestMapping("/user")
public class UserController {

    @Api(value = "新增", description = "新增一个用户")
    @PostMapping("add")
    public AjaxResult add(@RequestBody UserParam user) {
        return null;
    }

    @NotAuth
    @Api(value = "列表", result = Role.class)
    @GetMapping("/list")
    public TableDataInfo list() {
        return null;
    }

    @Api(value = "修改", result = Role.class)
    @PutMapping("/{id}")
    public Role edit(@PathVariable Long id, UserParam user) {
        return null;
    }

    @Api("删除")
    @DeleteMapping("/{id}")
    public void remove(@PathVariable Long id) {
    }

    @GetMapping("/hidden")
    public void hidden() {
    }
}
